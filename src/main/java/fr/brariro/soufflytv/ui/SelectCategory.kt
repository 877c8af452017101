/*
 * Callback that selects the bound category on the given model when invoked.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category

private class SelectCategory(
    private val model: BrowserModel,
    private val category: Category,
) : () -> Unit {
    override fun invoke(): Unit = model.select(category)
}
