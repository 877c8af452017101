/*
 * Adapts a content-type function taking an item into one that takes the item's list index.
 */
package fr.brariro.soufflytv.ui

private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
