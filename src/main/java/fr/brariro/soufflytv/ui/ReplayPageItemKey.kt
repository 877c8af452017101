package fr.brariro.soufflytv.ui

// Clé d'un élément de la liste des catégories Replay, à partir de son index.
internal class ReplayPageItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key is computed from the
     * item, not the index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
