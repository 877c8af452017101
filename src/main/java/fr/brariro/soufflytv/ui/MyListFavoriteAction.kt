package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Toggles the favorite state of a saved title. */
internal class MyListFavoriteAction(
    private val model: BrowserModel,
    private val item: Channel,
) : () -> Unit {
    /**
     * Each call flips the favorite state of item through model.
     */
    override fun invoke() = model.toggleFavorite(item)
}
