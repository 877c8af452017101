/*
 * Brings the selected category into view and focuses it, unless it already has focus.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

private suspend fun scrollToSelectedCategory(
    model: BrowserModel,
    listState: LazyListState,
    selectedFocused: MutableState<Boolean>,
    selectedId: String?,
    selectedFocus: FocusRequester,
) {
    // Waits one frame so that layout and focus state are current.
    withFrameNanos { }
    if (selectedFocused.value) return

    val index = model.categories.indexOfFirst { it.id == selectedId }
    // List item indices run one past category indices, so a missing id gives 0 and skips the
    // scroll.
    val itemIndex = index + 1
    if (itemIndex > 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == itemIndex }) {
        listState.scrollToItem((index - 2).coerceAtLeast(0))
        withFrameNanos { }
    }
    // Any failure of the focus request is ignored.
    runCatching { selectedFocus.requestFocus() }
}
