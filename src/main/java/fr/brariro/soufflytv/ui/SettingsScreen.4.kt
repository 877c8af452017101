package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.ui.theme.Cm

/*
 * Guide settings section: guide time offset, guide refresh interval, and reminder timing.
 */
@Composable
private fun GuideSettingsSection(state: AppState) {
    // Both offset buttons compute from this snapshot. With an offset of 30, "−30 min" passes 0 and
    // "+30 min" passes 60.
    val settings = state.settings.value

    // Remembered only while this section stays composed, so the confirmation disappears when the
    // screen is left. Null hides it.
    var guideMessage by remember { mutableStateOf<String?>(null) }

    Text("Décalage horaire du guide", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Si les émissions du guide sont en avance ou en retard sur ce qui passe vraiment " +
            "(fournisseur réglé sur un autre fuseau)",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OutlinedButton(onClick = { setOffset(state, settings.epgOffsetMinutes - 30) }) { Text("−30 min") }
        Text(
            offsetLabel(settings.epgOffsetMinutes),
            color = if (settings.epgOffsetMinutes == 0) Cm.textMuted else Cm.cyan,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(90.dp),
        )
        OutlinedButton(onClick = { setOffset(state, settings.epgOffsetMinutes + 30) }) { Text("+30 min") }
        // Reset is offered only for a non-zero offset. Zero is also shown in the muted color.
        if (settings.epgOffsetMinutes != 0) {
            OutlinedButton(onClick = { setOffset(state, 0) }) { Text("Réinitialiser") }
        }
    }

    Text("Mise à jour du guide", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Le guide enregistré s'affiche tout de suite ; il est retéléchargé en arrière-plan à cet intervalle",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A pill is highlighted only when the stored value equals it exactly. A stored value
        // outside this list highlights no pill.
        for (hours in listOf(6, 12, 24)) {
            Pill("Toutes les $hours h", settings.epgRefreshHours == hours) {
                state.settings.update { it.copy(epgRefreshHours = hours) }
            }
        }
    }
    // The confirmation is set as soon as the reload is requested and does not wait for any
    // download to finish.
    OutlinedButton(onClick = {
        state.reloadGuides(true)
        guideMessage = "Le guide sera retéléchargé à l'ouverture de chaque compte"
    }, modifier = Modifier.padding(horizontal = 14.dp)) { Text("Recharger le guide maintenant") }
    guideMessage?.let {
        Text(it, color = Cm.success, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }

    Spacer(Modifier.height(12.dp))
    Text("Rappels", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Quand prévenir avant le début d'une émission (bandeau dans l'appli, notification sur smartphone)",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (minutes in listOf(1, 2, 5, 10)) {
            Pill("$minutes min avant", settings.reminderMinutes == minutes) {
                state.settings.update { it.copy(reminderMinutes = minutes) }
                // The new lead time is stored first, then every reminder is rescheduled, because
                // reminders already scheduled still use the previous lead time.
                state.reminders.rescheduleAll()
            }
        }
    }
}
