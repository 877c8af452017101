/*
 * Draws one clickable row of the category rail for each list index. A row counts as selected when
 * its id matches the model's current selection, and only that row carries the shared focus
 * requester and focus listener. Clicks go through CategoryPaneClickAction to model.select, and
 * focus changes go through CategoryPaneFocusListener into the caller's state. Both callbacks are
 * small classes created inside remember, so each row reuses the same instance across
 * recompositions.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * Renders one row of [CategoryPane]; only the selected row attaches [selectedFocus]
 * and reports its focus state into [selectedFocused].
 */
internal class CategoryPaneItem(
    private val items: List<Category>,
    private val model: BrowserModel,
    private val selectedFocus: FocusRequester,
    private val selectedFocused: MutableState<Boolean>,
) {
    /**
     * Called once per lazy-list index; index must lie within items, or items[index] throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
            // Rows are matched by id, not by instance, so a fresh Category with the same id still
            // shows as selected; when nothing is selected the right side is null.
            val selected = category.id == model.selected?.id
            // The two fixed ids are checked before the lock test, so those rows keep their star or
            // history icon even if isLocked would also return true.
            val icon = when {
                category.id == "__fav__" -> AppIcons.star
                category.id == "__recent__" -> AppIcons.history
                model.isLocked(category) -> AppIcons.lock
                else -> null
            }
            // Padding placed before tvClickable lies outside the clickable area, and padding
            // placed after it lies inside. The click action is remembered with model and category
            // as keys, so it is rebuilt when a row shows a different category.
            val rowMod = Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp)
                .then(if (selected) Modifier.focusRequester(selectedFocus)
                      .onFocusChanged(remember { CategoryPaneFocusListener(selectedFocused) }) else Modifier)
                .tvClickable(
                    selected = selected,
                    onClick = remember(model, category) { CategoryPaneClickAction(model, category) },
                )
                .padding(horizontal = 10.dp, vertical = 9.dp)
            Row(rowMod, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Slim left accent bar: visible only when selected
                Box(
                    Modifier
                        .size(width = 3.dp, height = 18.dp)
                        .background(
                            if (selected) Cm.cyan else Color.Transparent,
                            RoundedCornerShape(2.dp),
                        ),
                )
                // Space after the accent bar is always 10dp, and 8dp more follows only when an
                // icon is drawn.
                Spacer(Modifier.width(10.dp))
                if (icon != null) {
                    Icon(
                        icon, null,
                        Modifier.size(16.dp),
                        tint = Cm.cyan,
                    )
                    Spacer(Modifier.width(8.dp))
                }
                // Names of special or locked categories are semibold even when not selected, so
                // they stand out from plain rows.
                Text(
                    category.name,
                    color = if (selected) Cm.cyan else Cm.text,
                    fontSize = 14.sp,
                    fontWeight = if (selected || icon != null) FontWeight.SemiBold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
}

/** Clic sur une catégorie du rail : l'ouvre (avec le code parental si elle est verrouillée). */
internal class CategoryPaneClickAction(
    private val model: BrowserModel,
    private val category: Category,
) : () -> Unit {
    override fun invoke() = model.select(category)
}

/** Suit le focus de la catégorie sélectionnée. */
internal class CategoryPaneFocusListener(
    private val selectedFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // Written on every focus change of the selected row, so the state is false as soon as
        // focus leaves that row.
        selectedFocused.value = state.isFocused
    }
}
