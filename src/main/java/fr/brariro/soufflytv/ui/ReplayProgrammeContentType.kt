/*
 * Gives the content type of the item found at a list index.
 */
package fr.brariro.soufflytv.ui

internal class ReplayProgrammeContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
