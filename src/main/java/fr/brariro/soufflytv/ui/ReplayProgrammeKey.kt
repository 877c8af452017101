package fr.brariro.soufflytv.ui

// Clé d'un élément de la liste des jours Replay, à partir de son index.
internal class ReplayProgrammeKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key depends only on the item, so it stays with the item when the list reorders.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
