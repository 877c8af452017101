/*
 * Jumps the list, without animation, to the item just above a target episode.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyListState

internal class ScrollListToEpisode(
    private val listState: LazyListState,
    private val firstEpisodeItem: Int,
    private val targetIndex: Int,
) {
    /**
     * For example, firstEpisodeItem 3 and targetIndex 0 give item 2, while firstEpisodeItem 0 and
     * targetIndex 0 give -1, which is clamped to 0.
     */
    suspend operator fun invoke() {
        // Décale d'un cran (index - 1 dans la liste).
        listState.scrollToItem((firstEpisodeItem + targetIndex - 1).coerceAtLeast(0))
    }
}
