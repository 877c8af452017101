package fr.brariro.soufflytv.ui

/** List content type: every item shares the null content type. */
private class ListItemsIndexedContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexes only for the bounds check; the element is discarded.
        items[index]
        return null
    }
}
