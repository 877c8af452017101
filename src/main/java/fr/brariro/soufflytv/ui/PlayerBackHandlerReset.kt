package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.brariro.soufflytv.AppState

/** Détache le handler « retour » du player à la sortie de la vue. */
class PlayerBackHandlerReset(
    private val state: AppState,
) : DisposableEffectResult {
    /**
     * Cleared so AppState keeps no back handler from a player that is gone.
     */
    override fun dispose() { state.playerBackHandler = null }
}
