/*
 * Builds the content of one lazy-list item for a channel list and draws its row. channelPaneItem
 * returns a lambda called with an item index: it reads the channel from items, looks up the
 * current programme only when showEpg is true, and wraps the three action factories in remember so
 * the row receives stable callbacks. ChannelRow then ties focus to the preview callback, click to
 * opening the item and long press to the favorite toggle. The clock value is read on every
 * composition, so the progress bar moves as the clock changes.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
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
 * The same index reads items, gives the fallback display number and is passed with filtered.value
 * to openItem, so it must be valid in both lists.
 */
internal fun channelPaneItem(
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

/** En mode aperçu, le focus sur une chaîne la lance en petit au-dessus de la liste. */
internal fun channelPreviewAction(previewMode: Boolean, model: BrowserModel, channel: Channel): () -> Unit =
    { if (previewMode) model.previewChannel = channel }

/** Ouvre l'élément [index] dans la liste affichée (filtrée), pour zapper ensuite dans cette liste. */
internal fun channelFilterAction(state: AppState, source: Source, index: Int, filtered: State<*>): () -> Unit = {
    @Suppress("UNCHECKED_CAST")
    state.openItem(source, filtered.value as List<Channel>, index)
}

/**
 * Remembered per model and channel, so the row keeps the same lambda across recompositions until
 * one of them changes.
 */
internal fun channelToggleAction(model: BrowserModel, channel: Channel): () -> Unit = { model.toggleFavorite(channel) }

/** Ligne d'une chaîne : numéro, logo, nom, émission en cours ; appui long pour les favoris. */
@Composable
internal fun ChannelRow(
    channel: Channel,
    displayNumber: Int,
    isFavorite: Boolean,
    now: Programme?,
    tClock: Long,
    onPreview: () -> Unit,
    onShowFullList: () -> Unit,
    onToggleFav: () -> Unit,
) {
    // Modifier order matters: the outer 1dp padding lies outside the focus and click area, while
    // the inner padding is inside it. Every gain of focus calls onPreview, which does nothing when
    // preview mode is off.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.dp)
            .onFocusChanged { if (it.isFocused) onPreview() }
            .tvClickable(onLongClick = onToggleFav, onClick = onShowFullList)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A channel with no number of its own shows its position plus one, so index 0 shows "1".
        Text("${channel.number ?: displayNumber + 1}", Modifier.width(40.dp), style = monoLabel, color = Cm.textMuted)
        ChannelLogo(channel.logo, channel.name, 40.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column the width left after the 40dp number, the 40dp logo, the
        // 12dp spacer and the star when it is shown.
        Column(Modifier.weight(1f)) {
            Text(channel.name, color = Cm.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // now is null when the EPG is off or nothing is airing, and then neither the programme
            // line nor the progress bar is drawn.
            if (now != null) {
                Text("${formatClock(now.start)} · ${now.title}", color = Cm.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(Modifier.padding(top = 3.dp).fillMaxWidth().height(2.dp).background(Cm.outline)) {
                    // The cyan bar fills the fraction of the 2dp track that now.progress(tClock)
                    // returns, so 0.25 fills a quarter of it.
                    Box(Modifier.fillMaxWidth(now.progress(tClock)).fillMaxHeight().background(Cm.cyan))
                }
            }
        }
        // isFavorite comes from model.isFavorite at each composition, so the star follows the
        // toggle once the row recomposes.
        if (isFavorite) Icon(AppIcons.star, contentDescription = "Favori", tint = Cm.cyan, modifier = Modifier.size(18.dp))
    }
}
