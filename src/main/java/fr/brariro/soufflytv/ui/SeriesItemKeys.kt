/*
 * Builds a lazy-list key for an index from the key function and the untyped item at that index.
 */
package fr.brariro.soufflytv.ui

class SeriesItemKeys(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
