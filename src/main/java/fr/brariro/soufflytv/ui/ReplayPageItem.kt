package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.model.Category

// Pilule d'une catégorie Replay, sélectionnée si c'est la catégorie
// courante du modèle.
internal class ReplayPageItem(
    private val items: List<Any?>,
    private val model: BrowserModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a Category, or this cast throws ClassCastException.
        val category = items[index] as Category
        // Keyed on model and category, so the click handler is rebuilt only when either changes.
        val onClick = remember(model, category) {
            ReplayPageCategoryClick(model, category)
        }
        // Matched by id, not by instance; with no current category, no pill is selected.
        Pill(category.name, selected = model.replayCategory?.id == category.id, onClick = onClick)
    }

}
