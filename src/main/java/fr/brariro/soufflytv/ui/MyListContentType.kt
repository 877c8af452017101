package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Content type for saved-item grid cells; none is set. */
internal class MyListContentType(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the item still throws on a bad index; every cell gets null.
        items[index]
        return null
    }
}
