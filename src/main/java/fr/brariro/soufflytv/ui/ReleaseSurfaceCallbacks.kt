package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.brariro.soufflytv.player.PlayerController

/** Détache les callbacks de surface à la sortie. */
class ReleaseSurfaceCallbacks(
    private val controller: PlayerController,
) : DisposableEffectResult {
    /**
     * Both callbacks are cleared so the controller holds no reference back to the disposed view.
     */
    override fun dispose() {
        controller.onSurfaceActivity = null
        controller.onSurfaceDoubleClick = null
    }
}
