package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears [BrowserModel.enterContent] when [CategoryPane]'s effect is disposed.
 */
internal class CategoryPaneDisposable(
    private val model: BrowserModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Null once the pane leaves composition, so no stale value outlives it.
        model.enterContent = null
    }
}
