/*
 * Click callback that passes its stored category to the model's replay category selection.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Category

internal class ReplayCategorySelectAction(
    val model: BrowserModel,
    val category: Category,
) : () -> Unit {
    override fun invoke() = model.selectReplayCategory(category)
}
