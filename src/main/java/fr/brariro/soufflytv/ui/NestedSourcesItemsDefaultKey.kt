/*
 * Key function that returns null for every item, whatever it receives.
 */
package fr.brariro.soufflytv.ui

internal object NestedSourcesItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
