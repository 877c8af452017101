package fr.brariro.soufflytv.ui

/** Grid content type: every item shares the null content type. */
private class GridItemsIndexedContentType<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexes the list only for its bounds check; the element is discarded.
        items[index]
        return null
    }
}
