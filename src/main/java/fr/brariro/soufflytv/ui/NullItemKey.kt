package fr.brariro.soufflytv.ui

/**
 * Content-type function that yields `null` for every item.
 * Ignores its argument and returns null for every item.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
