package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

// This excerpt shows part of the PlayerScreen file: the LiveBar composable, which lays out the
// channel bar with the current and next programme, its progress and the channel buttons.
// Used here, declared elsewhere:
//   @Composable private fun ChannelButton(label: String, description: String, onClick: () -> Unit)
@Composable
private fun LiveBar(
    modifier: Modifier,
    current: Programme?,
    next: Programme?,
    now: Long,
    hasChannel: Boolean,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        modifier
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both channel buttons depend on the same hasChannel flag, so they appear or vanish
        // together.
        if (hasChannel) ChannelButton("CH −", "Chaîne précédente", onPrevious)
        // weight(1f) lets the text column take all width left between the two buttons. Without a
        // channel there are no buttons, so it spans the whole row.
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            if (current != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("MAINTENANT", style = monoLabel, color = Cm.cyan)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "${formatClock(current.start)} – ${formatClock(current.stop)}",
                        style = monoLabel,
                        color = Cm.textMuted,
                    )
                }

                Text(current.title, color = Cm.text, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)

                // A null or blank description adds no line, so the bar leaves no empty gap.
                current.description?.takeIf { it.isNotBlank() }?.let { description ->
                    Text(description, color = Cm.textMuted, maxLines = 2, overflow = TextOverflow.Ellipsis, fontSize = 13.sp)
                }

                Spacer(Modifier.height(4.dp))
                // Progress is passed as a lambda, so current.progress(now) is read when the
                // indicator draws rather than when the column is composed.
                LinearProgressIndicator(
                    progress = { current.progress(now) },
                    modifier = Modifier.fillMaxWidth().height(3.dp),
                    color = Cm.cyan,
                    trackColor = Cm.outline,
                )

                // The next programme is only shown under a current one. Without a current
                // programme, next is ignored even when it is non-null.
                if (next != null) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "ENSUITE ${formatClock(next.start)} · ${next.title}",
                        style = monoLabel, color = Cm.textMuted,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text("EN DIRECT", style = monoLabel, color = Cm.cyan)
                Text("Pas de guide TV pour cette chaîne", color = Cm.textMuted, fontSize = 13.sp)
            }
        }
        if (hasChannel) ChannelButton("CH +", "Chaîne suivante", onNext)
    }
}
