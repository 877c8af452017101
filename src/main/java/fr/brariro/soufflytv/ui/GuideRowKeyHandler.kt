/*
 * Decides, for one programme cell in a guide row, whether a remote key event is consumed, and acts
 * as the key callback. Left and Right first call guideRowReveal on the neighbouring programme,
 * then move focus to the requester at the same index, so visible and requesters must line up index
 * for index.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import fr.brariro.soufflytv.model.Programme

/** Télécommande d'une ligne d'émission : navigation programme par programme. */
internal class GuideRowKeyHandler(
    private val onLongPress: (Programme) -> Unit,
    private val programme: Programme,
    private val index: Int,
    private val visible: List<Programme>,
    private val model: BrowserModel,
    private val metrics: GuideMetrics,
    private val requesters: List<FocusRequester>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean {
        // Touche Menu : déclenche l'appui long au relâchement, toujours consommée
        if (event.key == Key.Menu) {
            // Menu fires onLongPress only on release, but both its down and up events are
            // consumed.
            if (event.type == KeyEventType.KeyUp) onLongPress(programme)
            return true
        }
        // Arrow key-ups and all other key-ups return false, so they pass on to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionRight -> {
                // Example: with three visible programmes, index 2 equals lastIndex 2, so Right is
                // swallowed.
                when {
                    // dernier programme visible : la touche est consommée sans déplacement
                    index >= visible.lastIndex -> true
                    else -> {
                        guideRowReveal(model, metrics, visible[index + 1])
                        // A failing requestFocus is swallowed here, and the key still counts as
                        // consumed.
                        runCatching { requesters[index + 1].requestFocus() }
                        true
                    }
                }
            }
            // At index 0, Left returns false, so the event is left to other handlers.
            Key.DirectionLeft -> when {
                index > 0 -> {
                    guideRowReveal(model, metrics, visible[index - 1])
                    runCatching { requesters[index - 1].requestFocus() }
                    true
                }
                // premier programme : la touche n'est pas consommée
                else -> false
            }
            else -> false
        }
    }
}
