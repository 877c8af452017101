package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.isReplayable
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

@Composable
private fun RowScope.GuideDetailContent(
    model: BrowserModel,
    group: ChannelGroup,
    selectedStart: Long?,
    now: Long,
    compact: Boolean,
    onPlay: ((Programme?) -> Unit)?,
) {
    // Reloads when the group key or model.epgVersion changes. The list starts empty, so the first
    // frames show the no-information text until loading finishes.
    val programmes by produceState(emptyList<Programme>(), group.key, model.epgVersion) {
        value = loadProgrammes(model, group)
    }
    // An exact match on the selected start time wins. If nothing matches, or nothing is selected,
    // it falls back to the programme on air at now, then to null.
    val programme = selectedStart?.let { sel -> programmes.firstOrNull { it.start == sel } }
        ?: programmes.firstOrNull { it.isOnAir(now) }

    // Colonne chaîne : logo + nom de chaîne (mono cyan). « compact » réduit le logo
    // et limite le synopsis à une ligne.
    ChannelLogo(group.main.logo, group.name, logoSize = if (compact) 44.dp else 60.dp)
    Spacer(Modifier.width(14.dp))
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
        // The quality suffix only shows when there are several variants, for example "  ·  HD /
        // SD".
        val variants = if (group.variants.size > 1) "  ·  " + group.variants.joinToString(" / ") { it.quality } else ""
        Text(
            text = group.name + variants,
            style = monoLabel, color = Cm.cyan, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (programme == null) {
            Text("Pas d'information de programme pour cette chaîne", color = Cm.textMuted, fontSize = 14.sp)
        } else {
            Text(
                programme.title, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.Bold,
                color = Cm.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Horaire + éventuelle pastille de replay, sur la ligne méta.
            val replayable = programme.stop <= now &&
                group.variants.any { isReplayable(it.channel, programme, now) }
            val meta = programmeTiming(programme, now) +
                if (replayable) " · ⟲ replay disponible" else ""
            Text(
                meta, fontSize = 13.sp, color = if (replayable) Cm.cyan else Cm.textMuted,
                maxLines = 1,
            )
            // Null or blank descriptions add no line at all.
            programme.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    desc, fontSize = 13.sp, color = Cm.text.copy(alpha = 0.85f), lineHeight = 17.sp,
                    maxLines = if (compact) 1 else 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    // A null onPlay hides the button entirely.
    if (onPlay != null) {
        Spacer(Modifier.width(10.dp))
        // Always enabled: onPlay also receives a null programme when none was found.
        Button(
            onClick = { onPlay(programme) },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Cm.cyan, contentColor = Cm.onCyan,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            Icon(AppIcons.play, null, Modifier.size(18.dp))
            // Compact mode keeps only the icon.
            if (!compact) {
                Spacer(Modifier.width(6.dp))
                Text("Regarder", fontWeight = FontWeight.Bold)
            }
        }
    }
}
