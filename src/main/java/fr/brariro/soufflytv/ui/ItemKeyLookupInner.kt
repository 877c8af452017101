package fr.brariro.soufflytv.ui

/** Maps a list index to the key of the item at that index. */
private class ItemKeyLookupInner(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * The index must lie within items. The key function here may return null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
