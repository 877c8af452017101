/*
 * Builds a list key from both the index and the item there.
 */
package fr.brariro.soufflytv.ui

internal class ReplayProgrammeIndexKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
