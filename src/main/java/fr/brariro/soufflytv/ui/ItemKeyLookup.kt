package fr.brariro.soufflytv.ui

/** Maps a list index to the key of the item at that index. */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps index i to key(items[i]); i out of range throws.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
