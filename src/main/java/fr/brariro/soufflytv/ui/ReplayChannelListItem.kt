/*
 * Draws one channel group in the replay list as a row with its logo, its name and a line giving
 * the archive days and quality labels. Only the caller's focus requester marks a row as the
 * target. When one is passed, the row is attached to it, and focus changes go to
 * ReplayGroupFocusListener with that flag. A click goes to ReplayGroupSelectAction, and isSelected
 * only drives the tvClickable highlight.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * Row of one channel group with archive; only the selected group is tied to the focus requester.
 */
@Composable
internal fun ReplayChannelListItem(
    group: ChannelGroup,
    isSelected: Boolean,
    focusRequester: FocusRequester?,
    onFocusChange: (Boolean) -> Unit,
    model: BrowserModel,
) {
        // This flag and the requester change together, so a row without a requester still reports
        // focus changes, but as a non-target.
        val isTarget = focusRequester != null
        // This can be null; the days line below then falls back to zero.
        val source = group.replaySource()
        // A group with no replay source or channel shows 0 archive days.
        val days = source?.channel?.archiveDays ?: 0
        // The padding comes after tvClickable, so it sits inside the focus and click area and the
        // whole padded row responds.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged(
                    remember(isTarget, onFocusChange, model, group) {
                        // Keyed on all four inputs, so a caller that passes a new onFocusChange
                        // lambda on each composition gets a new listener each time.
                        ReplayGroupFocusListener(isTarget, onFocusChange, model, group)
                    }
                )
                .tvClickable(
                    selected = isSelected,
                    onClick = remember(model, group) { ReplayGroupSelectAction(model, group) },
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The logo comes from group.main, not from the replay source that supplies the archive
            // days.
            ChannelLogo(url = group.main.logo, name = group.name, size = 38.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the width left after the 38dp logo and 12dp spacer,
            // which is what lets a long name ellipsize.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    group.name,
                    color = Cm.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Quality labels only appear with several variants, e.g. "⟲ 7 j · 720p · 1080p";
                // one variant gives just "⟲ 7 j".
                val qualities = if (group.variants.size > 1)
                    " · " + group.variants.joinToString(" · ", transform = QualityLabelTransform)
                else ""
                // With no overflow set and a single line, a long list of qualities is clipped at
                // the row edge, not ellipsized.
                Text(
                    "⟲ $days j$qualities",
                    color = Cm.cyan,
                    style = monoLabel,
                    maxLines = 1,
                )
            }
        }
    }
