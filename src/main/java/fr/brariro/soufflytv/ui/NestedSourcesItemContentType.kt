/*
 * Turns an item-based contentType function into an index-based one; indexes outside items throw.
 */
package fr.brariro.soufflytv.ui

internal class NestedSourcesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
