package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.model.Category

private class CategoryPillItem(
    private val items: List<Category>,
    private val model: BrowserModel,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val category = items[i]
        // A pill shows selected only when the guide category has the same id; a null guide
        // category selects none.
        Pill(
            name = category.name,
            selected = model.guideCategory?.id == category.id,
            onSelect = remember(model, category) { SelectGuideCategory(model, category) },
        )
    }
}
