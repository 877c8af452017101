package fr.brariro.soufflytv.ui

import androidx.compose.runtime.State
import fr.brariro.soufflytv.model.Channel

/**
 * Scrolls [model]'s poster grid to the channel with [returnId] when it is found
 * in [filtered] but not currently visible.
 *
 * No-op when the id isn't found or the item is already in view.
 */
internal suspend fun scrollToReturnChannel(
    model: BrowserModel,
    filtered: State<List<Channel>>,
    returnId: String?,
) {
    // A returnId that matches no channel leaves idx at -1 and returns early.
    val idx = filtered.value.indexOfFirst { it.id == returnId }
    if (idx < 0) return
    val gridState = model.posterGridState
    // Skipping an already visible item keeps scrollToItem from jumping it to the top of the grid.
    if (gridState.layoutInfo.visibleItemsInfo.none { it.index == idx }) {
        gridState.scrollToItem(idx)
    }
}
