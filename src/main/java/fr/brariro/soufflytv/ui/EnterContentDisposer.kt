/*
 * When the owning disposable effect is disposed, clears the model's enterContent so that no
 * content stays pending.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult

private class EnterContentDisposer(private val model: BrowserModel) : DisposableEffectResult {
    override fun dispose() {
        model.enterContent = null
    }
}
