/*
 * Restores a remembered episode position by jumping the list, leaving one item above it.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

internal class ScrollListToRemembered(
    private val keyNavigation: Boolean,
    private val rememberedId: String?,
    private val targetIndex: Int,
    private val listState: LazyListState,
    private val firstEpisodeItem: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The jump happens only without key navigation, with a remembered id and a targetIndex
        // above 0; for example, firstEpisodeItem 2 and targetIndex 4 scroll to item 5.
        if (!keyNavigation && rememberedId != null && targetIndex > 0) {
            // Place l'item mémorisé en laissant un épisode au-dessus.
            listState.scrollToItem((firstEpisodeItem + targetIndex - 1).coerceAtLeast(0))
        }
    }
}
