package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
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
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * Row renderer for one channel group; only the group whose key equals targetKey is tied to the
 * focus requester.
 */
class ReplayChannelItem(
    val items: List<fr.brariro.soufflytv.data.ChannelGroup>,
    val targetKey: String?,
    val target: FocusRequester,
    val onTargetFocus: (Boolean) -> Unit,
    val model: BrowserModel,
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val group = items[i]
        val isTarget = group.key == targetKey
        val source = group.replaySource()
        // A group with no replay source or channel shows 0 archive days.
        val days = source?.channel?.archiveDays ?: 0
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isTarget) Modifier.focusRequester(target) else Modifier)
                .onFocusChanged(
                    remember(isTarget, onTargetFocus, model, group) {
                        ReplayGroupFocusListener(isTarget, onTargetFocus, model, group)
                    }
                )
                .tvClickable(
                    active = model.replayGroupKey == group.key,
                    onSelect = remember(model, group) { ReplayGroupSelectAction(model, group) },
                )
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChannelLogo(url = group.main.logo, name = group.name, size = 38.dp)
            Spacer(Modifier.width(12.dp))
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
                Text(
                    "⟲ $days j$qualities",
                    color = Cm.cyan,
                    style = monoLabel,
                    maxLines = 1,
                )
            }
        }
    }
}
