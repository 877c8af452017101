package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.ui.theme.Cm

// Panel content of the quality chooser for one channel group: header with logo and name,
// then one clickable row per variant; the initially focused variant is highlighted.
@Composable
private fun QualityChooserContent(
    group: ChannelGroup,
    lastQuality: String,
    currentSub: String,
    initialFocus: ChannelVariant,
    focus: FocusRequester,
    onPick: (ChannelVariant) -> Unit,
) {
    Column(
        Modifier
            .width(360.dp)
            .background(Cm.surface, RoundedCornerShape(16.dp))
            .border(1.dp, Cm.cyan.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The logo always comes from the group's main channel, not from any variant.
            ChannelLogo(group.main.logo, group.name, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    group.name,
                    color = Cm.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    currentSub,
                    color = Cm.textMuted,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        group.variants.forEach { v ->
            val isInitial = v == initialFocus
            val rowMod = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .then(if (isInitial) Modifier.focusRequester(focus) else Modifier)
            // Modifier order matters here. The 3dp vertical padding from rowMod sits outside
            // tvClickable and leaves a gap between rows. The 12/10dp padding comes after it, so it
            // lies inside the clickable and highlighted area.
            Row(
                rowMod
                    .tvClickable(isInitial) { onPick(v) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    v.quality,
                    modifier = Modifier.width(120.dp),
                    color = if (isInitial) Cm.cyan else Cm.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    v.channel.name,
                    color = Cm.textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The hint appears only when a previous quality is recorded (non-empty).
        if (lastQuality.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "En surbrillance : ta dernière qualité choisie",
                color = Cm.textMuted,
                fontSize = 11.sp
            )
        }
    }
}
