package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Clears the model's enter posters when the effect is disposed. */
private class EnterPostersDisposer(private val model: BrowserModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        model.enterPosters = null
    }
}
