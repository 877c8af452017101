package fr.brariro.soufflytv.ui

import androidx.compose.runtime.DisposableEffectResult
import fr.brariro.soufflytv.player.restoreDisplayMode

/** Restaure le mode d'affichage à la sortie. */
class DisplayModeRestore : DisposableEffectResult {
    /**
     * Called on every disposal, whether or not the mode was changed.
     */
    override fun dispose() { restoreDisplayMode() }
}
