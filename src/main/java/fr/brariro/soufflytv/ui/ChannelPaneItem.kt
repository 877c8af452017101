package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source

/**
 * Each call reads items[index], so every index handed in must lie within items. The same index is
 * shown as the row's number and passed to the filter action.
 */
private fun channelPaneItem(
    items: List<Channel>,
    showEpg: Boolean,
    model: BrowserModel,
    previewMode: Boolean,
    state: AppState,
    source: Source,
    filtered: State<*>,
    clock: MutableLongState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val channel = items[index]
    // The current programme is looked up again when the channel, the EPG data or the clock changes
    val programme: Programme? = if (showEpg) {
        // The clock key keeps the programme current once the previous one ends, even when no new
        // EPG data arrives.
        remember(channel.id, model.epgVersion, clock.longValue) {
            model.provider.epgNow(channel)
        }
    } else null
    val favorite = model.isFavorite(channel)
    val tClock = clock.longValue
    val onPreview = remember(previewMode, model, channel) { channelPreviewAction(previewMode, model, channel) }
    val onShowFullList = remember(
        state,
        source,
        filtered,
        index
    ) { channelFilterAction(state, source, index, filtered) }
    val onToggleFav = remember(model, channel) { channelToggleAction(model, channel) }
    ChannelRow(
        channel = channel,
        displayNumber = index,
        isFavorite = favorite,
        now = programme,
        tClock = tClock,
        onPreview = onPreview,
        onShowFullList = onShowFullList,
        onToggleFav = onToggleFav,
    )
}
