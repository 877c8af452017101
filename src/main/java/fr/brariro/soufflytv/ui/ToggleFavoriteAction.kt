/*
 * Binds a model and one channel into a no-argument callback; each call hands that channel to the
 * model's toggleFavorite.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Flip one channel's favorite status. */
private class ToggleFavoriteAction(private val model: BrowserModel, private val channel: Channel) : () -> Unit {
    override fun invoke() = model.toggleFavorite(channel)
}
