package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.ui.theme.Cm

// Draws the detail panel that shows the selected programme, or a hint when nothing is selected.
@Composable
private fun GuideDetail(
    model: BrowserModel,
    group: ChannelGroup?,
    selectedId: Long?,
    timeMillis: Long,
    compact: Boolean,
    onProgrammeSelected: (Programme) -> Unit,
) {
    // The height is fixed, so the panel keeps the same size whether it shows the hint or a
    // programme.
    val height = if (compact) 104.dp else 128.dp
    // Modifier order matters: the first padding is an outer margin, background and border are
    // drawn inside it, and the last padding insets the content 12dp from the border.
    Row(
        Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(Cm.surface.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
            .border(1.dp, Cm.outline, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (group == null) {
            // The second sentence of the hint changes with remoteNavigation(): the OK key or a
            // second touch.
            Text(
                text = "Choisis une émission dans la grille : son résumé s'affiche ici. " +
                    if (remoteNavigation()) "OK pour regarder la chaîne." else "Touche-la une seconde fois pour regarder la chaîne.",
                color = Cm.textMuted,
                fontSize = 14.sp,
            )
        } else {
            GuideDetailContent(model, group, selectedId, timeMillis, compact, onProgrammeSelected)
        }
    }
}
