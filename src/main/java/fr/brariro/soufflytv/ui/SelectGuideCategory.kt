/*
 * Click handler that makes the given category the model's selected guide category.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category

internal class SelectGuideCategory(
    private val model: BrowserModel,
    private val category: Category,
) : () -> Unit {
    override fun invoke() = model.selectGuideCategory(category)
}
