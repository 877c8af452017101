/*
 * Key function that returns null for every item, so no key is given.
 */
package fr.brariro.soufflytv.ui

private object ItemsDefaultKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
