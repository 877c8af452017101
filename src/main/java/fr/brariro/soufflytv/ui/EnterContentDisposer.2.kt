package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult

class EnterContentDisposer(val model: BrowserModel) : DisposableEffectResult {
    override fun dispose() {
        // When the effect leaves composition, enterContent is cleared so it does not linger.
        model.enterContent = null
    }
}
