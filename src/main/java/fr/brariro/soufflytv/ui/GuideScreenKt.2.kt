package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.platform.formatDay
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm

// Guide header: title, current day and buttons that move the guide's start time.
@Composable
private fun GuideHeader(
    model: BrowserModel,
    minStart: Long,
    maxStart: Long,
    compact: Boolean
) {
    // Moves the guide's start time by delta, kept within [minStart, maxStart].
    fun shift(delta: Long) {
        model.guideViewStart = (model.guideViewStart + delta).coerceIn(minStart, maxStart)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 12.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            AppIcons.guide,
            null,
            Modifier.size(26.dp),
            tint = Cm.cyan
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Guide TV",
                color = Cm.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // A guideViewStart of zero or below falls back to the current time for the day label
            // only; the model value is left unchanged.
            val startForLabel: Long = model.guideViewStart.takeIf { l -> l > 0L } ?: nowMillis()
            Text(formatDay(startForLabel), color = Cm.textMuted, fontSize = 13.sp)
        }
        // Keyed on minStart and maxStart because shift captures them, so a change in bounds
        // rebuilds the handler and the clamp uses current limits.
        val onMinus1h: () -> Unit = remember(
            model,
            minStart,
            maxStart
        ) {
            {
                // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000. If the start is 30 minutes
                // above minStart, the result clamps to minStart.
                shift(-60L * 60L * 1000L)
            }
        }
        OutlinedButton(
            onClick = onMinus1h,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) {
            // Compact layouts show only the arrow to save width.
            Text(if (compact) "‹" else "‹ 1 h", color = Cm.text)
        }
        Spacer(Modifier.width(6.dp))
        // Keyed only on model because this handler does not read the bounds. It bypasses shift, so
        // the new start is not clamped to [minStart, maxStart].
        val rememberedValue = remember(model) {
            {
                model.guideViewStart = floorHalfHour(nowMillis())
            }
        }
        OutlinedButton(
            onClick = rememberedValue,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 10.dp),
            content = {
                Text("Maintenant", color = Cm.text)
            }
        )
        Spacer(Modifier.width(6.dp))
        val onPlus1h: () -> Unit = remember(
            model,
            minStart,
            maxStart
        ) {
            {
                shift(60L * 60L * 1000L)
            }
        }
        OutlinedButton(
            onClick = onPlus1h,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) {
            Text(if (compact) "›" else "1 h ›", color = Cm.text)
        }
    }
}
