package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Seek VOD : gauche/droite déplacent l'aperçu, validation l'applique. */
private class SeekKeyHandler(
    private val duration: Long,
    private val shown: Long,
    private val step: Long,
    private val onInteract: () -> Unit,
    private val preview: MutableState<Long?>,
    private val currentOnSeek: State<(Long) -> Unit>,
) : (KeyEvent) -> Boolean {
    /**
     * Moves a seek preview with Left and Right, starting from the shown position. Enter applies
     * the preview and clears it.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // When duration is 0 or less, every key is left unhandled.
        if (event.type != KeyEventType.KeyDown || duration <= 0) return false
        return when (event.key) {
            Key.DirectionLeft -> {
                // The result is clamped at 0. For example, shown 5000 minus step 10000 gives 0.
                preview.value = (shown - step).coerceAtLeast(0L)
                onInteract(); true
            }
            Key.DirectionRight -> {
                // The result is capped at duration.
                preview.value = (shown + step).coerceAtMost(duration)
                onInteract(); true
            }
            Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
                // The callback is read from State when the key is pressed, so the latest one runs.
                // With no preview, Enter only clears and still returns true.
                preview.value?.let(currentOnSeek.value)
                preview.value = null
                true
            }
            else -> false
        }
    }
}
