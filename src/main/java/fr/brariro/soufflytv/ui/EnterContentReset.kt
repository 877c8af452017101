package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult

/** Remet à zéro le contenu d'entrée du modèle quand l'effet est libéré. */
class EnterContentReset(private val model: BrowserModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { model.enterContent = null }
}
