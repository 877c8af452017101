/*
 * Turns a key function taking an index and an item into one that takes only the list index.
 */
package fr.brariro.soufflytv.ui

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
