/*
 * PinDialog collects a four-digit code, and ParentalPromptHost shows it while the parental
 * controller has a pending prompt. Each time a fourth digit is typed, the field is emptied and the
 * code goes to onComplete, so a wrong code can be retyped without deleting anything. The host
 * passes that code to parental.submit and shows an error while the last attempt failed. Dismissing
 * or pressing Annuler cancels the prompt.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.ui.theme.Cm

/** Saisie d'un code à 4 chiffres : [onComplete] reçoit le code dès le 4e chiffre. */
@Composable
fun PinDialog(title: String, message: String, error: String?, onDismiss: () -> Unit, onComplete: (String) -> Unit) {
    // Between keystrokes this holds at most three digits, because a fourth digit empties it.
    var code by remember { mutableStateOf("") }
    AppDialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.width(340.dp).background(Cm.surfaceHigh, RoundedCornerShape(24.dp))
                .border(1.dp, Cm.outline, RoundedCornerShape(24.dp)).padding(24.dp),
        ) {
            Text(title, color = Cm.text, fontSize = 20.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(message, color = Cm.textMuted, fontSize = 14.sp)
            Spacer(Modifier.height(14.dp))
            // Typing "12a3" then "4" filters to "1234", so code becomes "" and onComplete gets
            // "1234". A paste of "123456" is cut to "1234" the same way.
            RemoteTextField(
                value = code,
                onValueChange = { typed ->
                    val digits = typed.filter(Char::isDigit).take(4)
                    code = if (digits.length == 4) "" else digits
                    if (digits.length == 4) onComplete(digits)
                },
                label = "Code",
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                isPassword = true,
                isError = error != null,
                supportingText = error,
            )
            // Annuler calls the same onDismiss as a dismiss request from outside the dialog.
            TextButton(onClick = onDismiss) { Text("Annuler", color = Cm.cyan) }
        }
    }
}

/** Demande le code parental quand une action verrouillée l'attend (ParentalControl.prompt). */
@Composable
fun ParentalPromptHost(state: AppState) {
    val parental = state.parental
    // With no pending prompt nothing is composed, and the error flag below is dropped with it.
    val prompt = parental.prompt ?: return
    // Keyed on prompt, so a new prompt starts without the error even if the last attempt failed.
    var wrong by remember(prompt) { mutableStateOf(false) }
    // wrong becomes true when submit returns false and false when it returns true.
    PinDialog(
        title = "Code parental",
        message = prompt.reason,
        error = if (wrong) "Code incorrect" else null,
        onDismiss = parental::cancel,
        onComplete = { pin -> wrong = !parental.submit(pin) },
    )
}
