package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Content-type builder for a lazy list: reads the item at the index and yields no content type. */
private class SeriesItemKey(private val items: List<Channel>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded; an index outside items throws IndexOutOfBoundsException.
        items[index]
        return null
    }
}
