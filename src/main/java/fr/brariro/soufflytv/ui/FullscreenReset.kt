package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.brariro.soufflytv.AppState

/** Quitte le plein écran à la sortie du player. */
class FullscreenReset(
    private val state: AppState,
) : DisposableEffectResult {
    override fun dispose() {
        // Acts only while in fullscreen; a null setter makes this do nothing.
        if (state.isFullscreen) state.setFullscreen?.invoke(false)
    }
}
