package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * When channel.number is null, the zero-based channelNumber is shown plus one, so index 0 displays
 * as "1".
 */
@Composable
private fun ZapBanner(channel: Channel, channelNumber: Int, programme: Programme?) {
    // Modifier order matters: the inset padding and the 24 dp margin sit outside the translucent
    // background, and the 16/12 dp padding sits inside it. Only the bottom and start insets are
    // applied.
    Row(
        modifier = Modifier
            .windowInsetsPadding(
                WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Start),
            )
            .padding(24.dp)
            .background(Color.Black.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Numéro mono bien visible, logo, nom, programme courant.
        Text(
            text = (channel.number ?: (channelNumber + 1)).toString(),
            color = Cm.cyan,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            style = monoLabel,
        )
        Spacer(Modifier.width(14.dp))
        ChannelLogo(channel.logo, channel.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(channel.name, color = Cm.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // With no current programme the second line is dropped, leaving the name alone.
            // Otherwise the start time and title share one line, ellipsized when too long.
            programme?.let {
                Text(
                    "${formatClock(it.start)} · ${it.title}",
                    color = Cm.textMuted,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
private fun CenterControls(
    controller: PlayerController,
    modifier: Modifier,
    onSeek: (Boolean) -> Unit,
    onPlayPause: () -> Unit,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(44.dp), verticalAlignment = Alignment.CenterVertically) {
        // onSeek takes true for backward and false for forward.
        RoundControl(AppIcons.rewind, "10 s", "Reculer de 10 secondes", 64.dp) { onSeek(true) }
        // The icon and spoken label follow controller.isPlaying. This centre button is larger than
        // the 64 dp seek buttons.
        RoundControl(
            if (controller.isPlaying) AppIcons.pause else AppIcons.play,
            null,
            if (controller.isPlaying) "Pause" else "Lecture",
            88.dp,
            onPlayPause,
        )
        RoundControl(AppIcons.forward, "10 s", "Avancer de 10 secondes", 64.dp) { onSeek(false) }
    }
}
