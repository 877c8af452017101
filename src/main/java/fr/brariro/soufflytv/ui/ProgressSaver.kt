package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.player.PlayerController

/** Sauve la position de lecture à la sortie de la vue (hors direct). */
class ProgressSaver(
    private val live: Boolean,
    private val controller: PlayerController,
    private val state: AppState,
    private val resumeKey: String,
) : DisposableEffectResult {
    override fun dispose() {
        // Live streams and zero or unknown durations save nothing, because a position means
        // nothing without a length.
        if (!live && controller.durationMs > 0) {
            state.library.saveProgress(resumeKey, controller.positionMs, controller.durationMs)
        }
    }
}
