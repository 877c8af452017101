package fr.brariro.soufflytv.ui

/** Turns an (index, item) key into the list's index-based key. */
private class ListItemsIndexedKey<T>(private val key: (index: Int, item: T) -> Any, private val items: List<T>) :
    (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when the index lies outside items.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
