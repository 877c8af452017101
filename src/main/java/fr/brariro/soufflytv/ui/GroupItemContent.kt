/*
 * Renders one row of the group column in a lazy list. Each call takes an item index, looks up that
 * category and compares its id with currentId to choose the selected styling. It then lays out an
 * accent bar, an optional icon and the name. Only the row whose index equals target attaches the
 * shared FocusRequester and writes its focus changes into the focused state, so the caller can
 * move focus to that one row and tell whether it holds it. Clicking any row passes its category to
 * onSelect.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.ui.theme.Cm

/** Contenu d'une ligne de la colonne des groupes. */
private class GroupItemContent(
    private val items: List<Category>,
    private val currentId: String,
    private val target: Int,
    private val focus: FocusRequester,
    private val onSelect: (Category) -> Unit,
    private val focused: androidx.compose.runtime.MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index is read without a bounds check, so the caller must pass an index within items.
        val category = items[index]
        // Selection depends only on the id matching currentId, so the highlighted row can differ
        // from the focused one.
        val isSelected = category.id == currentId
        // pictos distincts pour les rubriques virtuelles
        val virtualIcon = when (category.id) {
            "__fav__" -> AppIcons.Star
            "__recent__" -> AppIcons.History
            else -> null
        }
        // Padding placed before tvClickable stays outside the click area, while the 10 and 11 dp
        // padding after it is inside the click area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp)
                .then(if (index == target) Modifier.focusRequester(focus).onFocusChanged { focused.value = it.isFocused } else Modifier)
                .tvClickable(isSelected) { onSelect(category) }
                .padding(horizontal = 10.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 3 by 16 dp bar is always laid out and only turns transparent when unselected, so
            // names keep the same x position.
            Box(
                Modifier
                    .size(3.dp, 16.dp)
                    .background(if (isSelected) Cm.cyan else Color.Transparent, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(8.dp))
            // Only the two virtual ids get an icon, so for other rows the name starts 21 dp
            // further left (15 dp icon plus 6 dp spacer).
            if (virtualIcon != null) {
                Icon(
                    imageVector = virtualIcon,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Cm.cyan,
                )
                Spacer(Modifier.width(6.dp))
            }
            // The name is clipped to one line with an ellipsis, so long group names do not change
            // the row height.
            Text(
                text = category.name,
                color = if (isSelected) Cm.cyan else Cm.text,
                fontSize = 14.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
