/*
 * Shows an overlay card in the top-right corner for the reminder that AppState reports as due, and
 * draws nothing when there is none. Each time a reminder with a new key appears, a launched effect
 * tries to move focus onto the main button, retrying briefly. The card shows a countdown or a
 * starting label, then the title, the channel and the start time. Its two buttons pass the same
 * reminder back to AppState through watchReminder or dismissReminder.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.delay

/**
 * 📌 REMINDER BANNER — Overlay quand un rappel arrive à échéance.
 *
 * Affiché en haut-droite, par-dessus le contenu.
 * Deux actions :
 *   • "📺 Regarder maintenant" → bascule sur la chaîne concernée
 *   • "Plus tard" → retire le rappel
 */
@Composable
fun ReminderBanner(state: AppState) {
    // Returning early emits no composables, so nothing covers the content while dueReminder is
    // null.
    val due = state.dueReminder ?: return

    // Keyed on due.key, so a different reminder gets a new FocusRequester and the effect below
    // restarts, while recompositions for the same reminder keep the existing one.
    val focus = remember(due.key) { FocusRequester() }
    // Au montage, on pousse le focus sur le bouton principal.
    LaunchedEffect(due.key) {
        // Jusqu'à 10 tentatives espacées de 80 ms, tant que requestFocus échoue.
        repeat(10) {
            // requestFocus can throw before the button holding this requester is attached, so a
            // failure only triggers another try. After ten failed tries, about 800 ms in total,
            // focus is left where it was.
            val ok = runCatching { focus.requestFocus() }.isSuccess
            if (ok) return@LaunchedEffect
            delay(80)
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        contentAlignment = Alignment.TopEnd,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .background(Cm.surfaceHigh, RoundedCornerShape(16.dp))
                .border(2.dp, Cm.cyan, RoundedCornerShape(16.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Integer division truncates toward zero. A start 90 s away gives 1, shown as "DANS 1
            // MIN". A start 59 s away gives 0, and a start already past gives 0 or a negative
            // number, and both show the starting label. The clock is read only during composition,
            // so the count changes only when something else causes a recomposition.
            val minutesUntil = ((due.start - nowMillis()) / 60_000L).toInt()
            Text(
                text = if (minutesUntil >= 1) "\u23f0 DANS $minutesUntil MIN" else "\u23f0 \u00c7A COMMENCE",
                color = Cm.cyan,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = due.title,
                color = Cm.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "Sur ${due.channelName} \u00e0 ${formatClock(due.start)}",
                color = Cm.textMuted,
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // This button carries the requester that the launched effect targets.
                Button(
                    onClick = { state.watchReminder(due) },
                    modifier = Modifier.focusRequester(focus),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Cm.cyan,
                        contentColor = Cm.onCyan,
                    ),
                ) {
                    Text("📺 Regarder maintenant", fontWeight = FontWeight.Bold)
                }
                // Passes the same due instance that the banner is currently showing.
                OutlinedButton(onClick = { state.dismissReminder(due) }, shape = RoundedCornerShape(10.dp)) {
                    Text("Plus tard", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
