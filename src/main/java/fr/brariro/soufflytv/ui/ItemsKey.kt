/*
 * Maps a list index to the key computed for that item.
 */
package fr.brariro.soufflytv.ui

private class ItemsKey<Key : Any>(
    private val key: (Any) -> Key?,
    private val items: List<Any>,
) : (Int) -> Key? {
    override fun invoke(index: Int): Key? = key(items[index])
}
