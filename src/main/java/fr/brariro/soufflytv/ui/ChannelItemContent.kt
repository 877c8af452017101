/*
 * Adapts a channel list to a lazy-list item callback: each index looks up its channel and passes
 * both to the episodeRow composable.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import fr.brariro.soufflytv.model.Channel

class ChannelItemContent(
    private val items: List<Channel>,
    private val episodeRow: @Composable (Int, Channel) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val channel = items[i]
        episodeRow(i, channel)
    }
}
