/*
 * Handles remote-control key presses in the player and returns true when it consumes one. Only
 * key-down events count, and each one bumps the shared interaction counter. In live mode,
 * channel-step keys, '+' and '-' are handled before anything else, and so are digit keys, which
 * fill a channel-number buffer. After that, an open panel or an active overlay gets every
 * remaining key. Otherwise each key does something different for live and for VOD.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.utf16CodePoint
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.platform.channelKeyDelta
import fr.brariro.soufflytv.platform.playerOverlay
import fr.brariro.soufflytv.player.PlayerController

/** Gestion des touches de la télécommande dans le player. */
internal class PlayerKeyHandler(
    private val live: Boolean,
    private val overlayActive: Boolean,
    private val controller: PlayerController,
    private val interaction: MutableIntState,
    private val playlist: MutableState<List<Channel>>,
    private val index: MutableIntState,
    private val bannerVisible: MutableState<Boolean>,
    private val bannerKey: MutableIntState,
    private val digits: MutableState<String>,
    private val panelOpen: MutableState<Boolean>,
    private val overlayVisible: MutableState<Boolean>,
    private val focusOverlay: MutableIntState,
    private val toast: MutableState<String?>,
    private val panelGroups: MutableState<Boolean>,
    private val panelToken: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false without touching any state, so one press is acted on only
        // once.
        if (event.type != KeyEventType.KeyDown) return false
        // This runs for every key-down, including keys that end up unhandled.
        interaction.intValue++

        if (live) {
            // ± : zapping ; chiffres : saisie du numéro de chaîne (4 au plus).
            val cp = event.utf16CodePoint
            // A non-zero channelKeyDelta wins. When it is 0, the typed character decides instead:
            // '+' gives 1, '-' gives -1, and anything else gives 0.
            val delta = channelKeyDelta(event).takeIf { it != 0 }
                ?: when (cp) { '+'.code -> 1; '-'.code -> -1; else -> 0 }
            if (delta != 0) { zap(playlist, index, interaction, bannerVisible, bannerKey, delta); return true }
            // A digit is consumed even when the buffer is full. For example, with "1234" stored,
            // pressing '5' returns true and leaves "1234" unchanged.
            if (cp in '0'.code..'9'.code) {
                if (digits.value.length < 4) digits.value += cp.toChar()
                return true
            }
        }

        // This check comes after the live zapping and digit code, so those keys still work while
        // the panel or overlay is open. All other keys fall through unhandled.
        if (panelOpen.value || overlayActive) return false

        var handled = true
        when (event.key) {
            // In live mode, Up zaps by -1 and Down by +1. In VOD, both show the overlay.
            Key.DirectionUp, Key.PageUp -> if (live) zap(playlist, index, interaction, bannerVisible, bannerKey, -1)
                else showOverlay(overlayVisible, interaction, focusOverlay, true)
            Key.DirectionDown, Key.PageDown -> if (live) zap(playlist, index, interaction, bannerVisible, bannerKey, 1)
                else showOverlay(overlayVisible, interaction, focusOverlay, true)
            // In VOD, Left seeks back 10,000 ms and shows a toast. In live mode, it opens the
            // panel with onGroups true.
            Key.DirectionLeft -> if (!live) { controller.seekBy(-10_000); toast.value = seekLabel(-10_000) }
                else openPanel(panelOpen, panelGroups, overlayVisible, bannerVisible, panelToken, interaction, onGroups = true)
            Key.DirectionRight -> if (!live) { controller.seekBy(10_000); toast.value = seekLabel(10_000) }
                else showOverlay(overlayVisible, interaction, focusOverlay, true)
            Key.Spacebar -> controller.togglePause()
            Key.Menu -> showOverlay(overlayVisible, interaction, focusOverlay, true)
            // In live mode, this opens the panel with onGroups false. In VOD, playerOverlay
            // decides between showing the overlay and toggling pause.
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> if (live) openPanel(panelOpen, panelGroups, overlayVisible, bannerVisible, panelToken, interaction, onGroups = false)
                else if (playerOverlay) showOverlay(overlayVisible, interaction, focusOverlay, true)
                else controller.togglePause()
            else -> handled = false
        }
        // Only the else branch sets this to false.
        return handled
    }
}
