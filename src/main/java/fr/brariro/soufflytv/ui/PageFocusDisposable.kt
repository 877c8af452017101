package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the page's enter-content target when it leaves composition. */
internal class PageFocusDisposable(
    private val model: BrowserModel,
) : DisposableEffectResult {
    /**
     * On leaving composition enterContent goes to null, dropping this page's target.
     */
    override fun dispose() {
        model.enterContent = null
    }
}
