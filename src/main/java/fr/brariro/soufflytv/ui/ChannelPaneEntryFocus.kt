package fr.brariro.soufflytv.ui

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Scrolls the channel poster grid to [target] when it isn't visible, waits one
 * frame, then requests focus on [entryRequester]. A failed focus request is ignored.
 */
internal suspend fun revealAndFocusEntry(
    model: BrowserModel,
    target: Int,
    entryRequester: FocusRequester,
) {
    val gridState = model.posterGridState
    if (gridState.layoutInfo.visibleItemsInfo.none { it.index == target }) {
        gridState.scrollToItem(target)
    }
    // Waits one frame so the item scrolled into view is composed and its requester attached.
    withFrameNanos { }
    // requestFocus throws if the requester is not attached yet.
    runCatching { entryRequester.requestFocus() }
}
