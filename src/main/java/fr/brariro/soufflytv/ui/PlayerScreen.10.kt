package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.PaddingValues
import fr.brariro.soufflytv.player.PlayerStatus
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlin.math.abs

/**
 * delta is in milliseconds. Integer division truncates, so 90_000 gives "+ 1 min", 59_999 gives "+
 * 59 s" and 0 gives "+ 0 s".
 */
private fun seekLabel(delta: Long): String {
    // The negative sign is the Unicode minus, not a hyphen.
    val sign = if (delta < 0) "−" else "+"
    val abs = abs(delta)
    return if (abs >= 60_000L) "$sign ${abs / 60_000} min" else "$sign ${abs / 1000} s"
}

/** Carte de fin de lecture. */
@Composable
private fun EndCard(
    nextTitle: String?,
    autoPlay: Boolean,
    onNext: () -> Unit,
    onBack: (() -> Unit)?,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("LECTURE TERMINÉE", color = Cm.cyan, style = monoLabel)
        // With no next title, the line and its spacer are skipped, but the next-episode button
        // still shows.
        if (nextTitle != null) {
            Spacer(Modifier.height(10.dp))
            Text(
                if (autoPlay) "Épisode suivant dans 5 s : $nextTitle" else "Épisode suivant : $nextTitle",
                color = Cm.text,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            OutlinedButton(onClick = onNext) { Text("Épisode suivant") }
            // The back button appears only when a handler is passed.
            if (onBack != null) {
                Spacer(Modifier.width(12.dp))
                Button(onClick = onBack) { Text("Au calme") }
            }
        }
    }
}

/**
 * There is no else branch, so every new status needs a label here. Error is matched by type, not
 * as a single object.
 */
private fun statusLabel(status: PlayerStatus): String = when (status) {
    PlayerStatus.Loading -> "CHARGEMENT"
    PlayerStatus.Playing -> "● LECTURE"
    PlayerStatus.Ended -> "TERMINÉ"
    is PlayerStatus.Error -> "ERREUR"
}

/** Bouton de chaîne. */
@Composable
private fun ChannelButton(label: String, description: String, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.semantics { contentDescription = description },
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
    ) { Text(label, color = Cm.cyan, fontSize = 14.sp, style = monoLabel) }
}
