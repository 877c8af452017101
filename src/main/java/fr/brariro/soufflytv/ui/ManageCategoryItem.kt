package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.LibraryStore
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * One row of the manage panel: a checkbox reflecting the *visible* state (i.e.
 * the inverse of the hidden flag) plus the category name. Hidden categories are
 * dimmed and struck through. Clicking the row or toggling the checkbox
 * hides/shows that category.
 */
private class ManageCategoryItem(
    private val items: List<Category>,
    private val hidden: Set<Any?>,
    private val library: LibraryStore,
    private val source: Source,
    private val section: Section,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // Hidden state is looked up by category id, so ids in the set must compare equal to
        // category.id.
        val isHidden = category.id in hidden
        val isVisible = !isHidden
        // A row click passes isVisible as the new hidden flag, flipping the state. The first
        // padding lies outside the clickable area and spaces the rows; the second lies inside it.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 1.dp)
                .tvClickable { setHidden(library, source, section, listOf(category.id), isVisible) }
                .padding(horizontal = 8.dp, vertical = 2.dp),
        ) {
            // A checked box means visible, so the new hidden flag is the negation of checked.
            Checkbox(
                checked = isVisible,
                onCheckedChange = { checked -> setHidden(library, source, section, listOf(category.id), !checked) },
                colors = CheckboxDefaults.colors(
                    checkedColor = Cm.cyan,
                    checkmarkColor = Cm.onCyan,
                ),
            )
            Spacer(Modifier.width(6.dp))
            // Long names are cut to one line with an ellipsis.
            Text(
                category.name,
                color = if (isVisible) Cm.text else Cm.textMuted,
                fontSize = 15.sp,
                textDecoration = if (isVisible) null else TextDecoration.LineThrough,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
