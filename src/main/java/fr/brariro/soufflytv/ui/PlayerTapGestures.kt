/*
 * Detects taps on the player. A single tap closes the panel if it is open and otherwise toggles
 * the overlay. Double-tap seeking exists only in VOD, and both gestures bump the interaction
 * counter.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import fr.brariro.soufflytv.player.PlayerController

/** Geste : double-tap ±10 s (VOD) ; tap = bascule overlay / ferme panneau. */
internal class PlayerTapGestures(
    private val live: Boolean,
    private val controller: PlayerController,
    private val toast: MutableState<String?>,
    private val interaction: MutableIntState,
    private val panelOpen: MutableState<Boolean>,
    private val panelGroups: MutableState<Boolean>,
    private val rootFocus: FocusRequester,
    private val overlayVisible: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // For live, onDoubleTap is null, so detectTapGestures does not hold back single taps
        // waiting for a second one.
        detectTapGestures(
            onDoubleTap = if (!live) { offset: Offset ->
                val forward = offset.x >= size.width / 2
                // The exact middle counts as forward. For example, on a 1920-pixel width the split
                // is 960: x=960 seeks +10 s and x=959 seeks -10 s.
                controller.seekBy(if (forward) 10_000L else -10_000L)
                toast.value = if (forward) "+ 10 s" else "− 10 s"
                interaction.intValue++
            } else null,
            onTap = {
                if (panelOpen.value) closePanel(panelOpen, panelGroups, rootFocus)
                else overlayVisible.value = !overlayVisible.value
                interaction.intValue++
            },
        )
    }
}
