/*
 * Draws one row of the channel list for a lazy list: position or channel number, logo, name, the
 * current programme with a progress bar, and a trailing playing or favourite marker. Only the row
 * whose index equals `target` attaches the shared `FocusRequester` and writes its focus changes
 * into `focused`, so the caller can move focus to that row and read whether it holds it. Clicking
 * any row passes its index to `onPlay`.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * Item content of the channel list. The row at index `target` carries the [FocusRequester]
 * and reports its focus into `focused`; the others are plain clickable rows.
 */
internal class ChannelColumnItemContent(
    private val items: List<Channel>,
    private val playingId: String,
    private val epgVersion: Int,
    private val clock: Long,
    private val target: Int,
    private val focus: FocusRequester,
    private val onPlay: (Int) -> Unit,
    private val epgNow: (Channel) -> Programme?,
    private val focused: MutableState<Boolean>,
    private val isFavorite: (Channel) -> Boolean,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val ch = items[i]
        val isPlaying = ch.id == playingId
        // The current programme is remembered per channel id, `epgVersion` and `clock`, so a new
        // EPG version or a clock tick recomputes it, while other recompositions reuse the cached
        // value without calling `epgNow` again.
        val now = remember(ch.id, epgVersion, clock) { epgNow(ch) }
        // Rows other than `target` get an empty `Modifier`, so only one row ever holds the
        // requester; if `target` matches no index, no row carries it and `focused` is never
        // written.
        val rowModifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .then(if (i == target) Modifier.focusRequester(focus).onFocusChanged { focused.value = it.isFocused } else Modifier)
        Row(
            rowModifier
                .tvClickable(selected = isPlaying, onClick = { onPlay(i) })
                .padding(horizontal = 8.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A channel without its own number shows its 1-based position instead; for example,
            // index 4 with a null number shows "5".
            Text(
                (ch.number ?: i + 1).toString(),
                Modifier.width(38.dp), color = if (isPlaying) Cm.cyan else Cm.textMuted,
                style = monoLabel, maxLines = 1)
            ChannelLogo(ch.logo, ch.name, 36.dp)
            Spacer(Modifier.width(10.dp))
            // The weighted column takes the width left between the logo and the trailing marker,
            // so a long name or programme title is ellipsized rather than pushing the marker off
            // the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(ch.name, color = if (isPlaying) Cm.cyan else Cm.text,
                    fontSize = 14.sp, fontWeight = if (isPlaying) FontWeight.SemiBold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                // Without a current programme the column shows only the name, with no time line
                // and no progress bar.
                if (now != null) {
                    Text("${now.start.formatClock()} · ${now.title}", color = Cm.textMuted, fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis, maxLines = 1)
                    Spacer(Modifier.height(3.dp))
                    LinearProgressIndicator(
                        progress = { now.progress(clock) },
                        modifier = Modifier.fillMaxWidth(0.7f).height(2.dp),
                        color = Cm.cyan, trackColor = Cm.outline)
                }
            }
            // The playing marker takes precedence, so a favourite channel that is playing shows
            // "EN COURS" and no star.
            if (isPlaying) {
                Text("● EN COURS", color = Cm.cyan, fontSize = 9.sp, style = monoLabel)
            } else if (isFavorite(ch)) {
                Icon(AppIcons.star, "Favori", Modifier.size(14.dp), tint = Cm.cyan)
            }
        }
    }
}
