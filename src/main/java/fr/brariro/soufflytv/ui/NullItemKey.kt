package fr.brariro.soufflytv.ui

/**
 * Ignores its argument and returns null for every item.
 */
private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
