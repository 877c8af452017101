package fr.brariro.soufflytv.ui

// Type de contenu d'un élément de la liste des catégories Replay, à
// partir de son index.
internal class ReplayPageItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same lookup as the key; an index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
