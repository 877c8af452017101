/*
 * Draws a guide category as a pill. The pill is selected when its id matches the model's current
 * guide category, and a click selects that category.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.model.Category

/** Pastille d'une catégorie du guide. */
@Composable
internal fun GuideCategoryChip(category: Category, model: BrowserModel) {
    Pill(
        label = category.name,
        selected = model.guideCategory?.id == category.id,
        onClick = remember(model, category) { SelectGuideCategory(model, category) },
    )
}
