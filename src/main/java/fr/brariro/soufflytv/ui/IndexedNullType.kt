/*
 * Index-based content type that reads the item at i, so an index out of range throws, and then
 * always returns null.
 */
package fr.brariro.soufflytv.ui

private class IndexedNullType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = items[i].let { null }
}
