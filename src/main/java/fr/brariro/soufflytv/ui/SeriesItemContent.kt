package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import fr.brariro.soufflytv.model.Channel

/**
 * Item content builder for a lazy list, delegating each row to the caller-provided [episodeRow].
 */
private class SeriesItemContent(
    private val items: List<Channel>,
    private val episodeRow: @Composable (position: Int, channel: Channel) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The row gets the raw list index, so items must hold an entry for every index the list
        // requests.
        episodeRow(index, items[index])
    }
}
