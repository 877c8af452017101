/*
 * Jumps the list back to its first item, and only when wide is false.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollListToStart(
    private val wide: Boolean,
    private val listState: LazyListState,
) {
    suspend operator fun invoke() {
        if (!wide) listState.scrollToItem(0)
    }
}
