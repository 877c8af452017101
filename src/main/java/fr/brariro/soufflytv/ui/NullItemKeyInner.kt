package fr.brariro.soufflytv.ui

/** Content-type function that yields `null` for every item. */
private object NullItemKeyInner : (Any?) -> Nothing? {
    /**
     * Every item gets the same null, so no item differs by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
