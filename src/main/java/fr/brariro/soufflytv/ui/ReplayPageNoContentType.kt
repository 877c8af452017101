package fr.brariro.soufflytv.ui

// Type de contenu par défaut des éléments : aucun
object ReplayPageNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(v: Any?): Nothing? = null
}
