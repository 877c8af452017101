package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.data.CategoryGroup
import fr.brariro.soufflytv.data.LibraryStore
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source

/** Un chip (groupe) de la grille manage-categories. */
class ManageCategoriesItem(
    private val items: List<CategoryGroup>,
    private val hidden: Set<String>,
    private val library: LibraryStore,
    private val source: Source,
    private val section: Section,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // Rebuilt only when library, source, section or group change, so recompositions hand
        // GroupChip the same toggle instance.
        val onToggle = remember(library, source, section, group) {
            ManageCategoriesToggle(group, library, source, section)
        }
        GroupChip(group, hidden, onToggle)
    }
}
