/*
 * Shows the account backup and restore section as a small step machine: a nullable BackupStep held
 * in remembered state picks which dialog, if any, is drawn. Buttons, the file picker callback and
 * the dialogs move between steps, mostly through openStep. Work that may take time runs in
 * coroutines from rememberCoroutineScope and is handed the MutableState holders themselves rather
 * than their current values, which lets the helpers read the typed text and write step, error,
 * busy and banner after the composable has moved on. BackupDialog frames every step, and
 * PasswordField adds a show/hide toggle.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.AccountBackupCodec
import fr.brariro.soufflytv.platform.SaveResult
import fr.brariro.soufflytv.platform.rememberFilePicker
import fr.brariro.soufflytv.platform.rememberFileSaver
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.launch

/**
 * Sauvegarde / restauration des comptes par mot de passe : « Sauvegarder », plus la restauration depuis un fichier
 * ou un lien. Le fichier est chiffré ; le mot de passe n'est demandé qu'au moment de sauvegarder ou restaurer.
 */
@Composable
fun AccountsBackupSection(state: AppState) {
    // Collected as state, so adding or removing an account recomposes the section. The list size
    // drives both the Export button's enabled flag and the plural in the export title.
    val sources by state.sources.collectAsState()
    val scope = rememberCoroutineScope()

    // Each value is kept twice: as a holder, which is what openStep and the suspend helpers
    // receive, and as a delegated var for reading and writing inside composition and click
    // lambdas. Both views share the same underlying state.
    val stepState = remember { mutableStateOf<BackupStep?>(null) }
    var step by stepState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // The pair holds the message and whether it is an error. Null hides the banner.
    val bannerState = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    var banner by bannerState

    // Every step change made here goes through openStep and passes the error holder along with the
    // step holder. The one exception is the storage fallback in ImportChoice.
    fun open(next: BackupStep?) = openStep(stepState, errorState, next)

    // Sauvegarder : la fenêtre d'enregistrement récupère le contenu une fois le chiffrement fait.
    val exportToFile = rememberFileSaver { result ->
        banner = when (result) {
            is SaveResult.Saved -> "Sauvegarde enregistrée : ${result.where}" to false
            // A cancelled save clears any earlier banner instead of leaving a stale message.
            SaveResult.Cancelled -> null
            is SaveResult.Failed -> result.message to true
        }
    }

    // Restaurer : une fois le fichier choisi, on demande son mot de passe.
    val pickBackup = rememberFilePicker("Choisir une sauvegarde SoufflyTV") { picked ->
        if (picked != null) open(BackupStep.ImportPassword(picked.name, picked.content))
    }

    Text(
        "Garde une copie chiffrée de tes comptes (M3U, Xtream, portails MAC) — et, si tu veux, de tes favoris, " +
            "historique, filtres, rappels et réglages — pour tout retrouver après une réinstallation ou passer d'un appareil à l'autre.",
        modifier = Modifier.padding(horizontal = 14.dp),
        color = Cm.textMuted, fontSize = 12.sp,
    )

    // Restore stays enabled with no accounts, because restoring is how an empty install gets its
    // accounts back.
    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedButton(onClick = { open(BackupStep.Export) }, enabled = sources.isNotEmpty()) { Text("Sauvegarder") }
        OutlinedButton(onClick = { open(BackupStep.ImportChoice) }) { Text("Restaurer") }
    }

    // The pair is destructured here: a true flag shows the message in the error colour, false in
    // the success colour.
    banner?.let { (msg, isError) ->
        Text(msg, modifier = Modifier.padding(horizontal = 14.dp), color = if (isError) Cm.error else Cm.success, fontSize = 13.sp)
    }

    // The step is captured in s so that the ImportPassword branch can smart-cast it and read
    // fileName and content.
    when (val s = step) {
        null -> {}

        // ---------- Sauvegarder : choisir le périmètre + le mot de passe ----------
        BackupStep.Export -> {
            // These remember calls live inside the Export branch, so they are forgotten when the
            // dialog closes. Reopening Export starts again with the box checked and both fields
            // empty.
            val includeUserDataState = remember { mutableStateOf(true) }
            var includeUserData by includeUserDataState
            val pass1State = remember { mutableStateOf("") }
            var pass1 by pass1State
            // This field has no holder because only this composable reads the confirmation. The
            // export helper receives pass1State alone.
            var pass2 by remember { mutableStateOf("") }
            // Confirm needs pass1 to reach the minimum length and pass2 to equal it exactly. The
            // mismatch hint only appears once pass2 is non-empty. For example, with pass1
            // "secret1" and pass2 "", no red hint is shown, yet confirm stays disabled because ""
            // differs from "secret1".
            val tooShort = pass1.length < AccountBackupCodec.MIN_PASSWORD_LENGTH
            val mismatch = pass2.isNotEmpty() && pass2 != pass1

            // The title pluralizes from the source count: 1 gives "Sauvegarder 1 compte", 3 gives
            // "Sauvegarder 3 comptes".
            BackupDialog(
                title = "Sauvegarder ${sources.size} compte${if (sources.size > 1) "s" else ""}",
                busy = busy, error = error, confirmLabel = "Enregistrer", confirmEnabled = !tooShort && pass2 == pass1,
                onConfirm = {
                    busy = true
                    // When the box is unchecked, only the accounts are saved. The dialog closes once the
                    // export succeeded; the save itself is reported through the saver's banner.
                    scope.launch { exportAccountsBackup(state, exportToFile, pass1State, includeUserDataState, stepState, errorState, busyState) }
                },
                onDismiss = { open(null) },
            ) {
                // Comptes seuls ou sauvegarde complète ? Cochée par défaut.
                Row(
                    modifier = Modifier.fillMaxWidth().tvClickable(onClick = { includeUserData = !includeUserData }).padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With onCheckedChange set to null, the checkbox only displays the state. The
                    // enclosing row's tvClickable does the toggling, so the whole row is a single
                    // focus target.
                    Checkbox(
                        checked = includeUserData, onCheckedChange = null,
                        colors = CheckboxDefaults.colors(Cm.cyan, checkmarkColor = Cm.onCyan),
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text("Sauvegarde complète", color = Cm.text, fontSize = 14.sp)
                        Text(
                            "Avec favoris, historique et reprises, filtres, rappels et réglages",
                            color = Cm.textMuted, fontSize = 12.sp,
                        )
                    }
                }
                Text(
                    "Choisis un mot de passe d'au moins 6 caractères. Il sera demandé pour restaurer : " +
                        "sans lui, la sauvegarde est illisible, même pour toi.",
                    color = Cm.textMuted, fontSize = 13.sp,
                )
                PasswordField("Mot de passe de la sauvegarde", pass1) { pass1 = it }
                // Passing the mismatch text as supportingText also sets isError inside
                // PasswordField, so the field turns red only while the texts differ.
                PasswordField(
                    "Confirmer le mot de passe", pass2,
                    if (mismatch) "Les deux mots de passe sont différents" else null,
                ) { pass2 = it }
            }
        }

        // ---------- Restaurer : choisir la source (fichier ou lien) ----------
        BackupStep.ImportChoice -> {
            // This step only routes to another one. A null confirmLabel hides the confirm button
            // and relabels dismiss "Fermer", and busy is fixed to false so no progress row ever
            // shows.
            BackupDialog(
                title = "Restaurer des comptes",
                busy = false, error = error, confirmLabel = null, confirmEnabled = false,
                onConfirm = {}, onDismiss = { open(null) },
            ) {
                Text(
                    "Les comptes de la sauvegarde sont ajoutés à ceux déjà présents ; un compte déjà présent est mis à jour. " +
                        "Une sauvegarde complète ajoute aussi favoris, historique, filtres et rappels, et reprend les réglages (sauf ceux propres à cet appareil).",
                    color = Cm.textMuted, fontSize = 13.sp,
                )
                // The storage button treats a false return from pickBackup() as "no file
                // explorer". It assigns step directly rather than calling open, so the error it
                // has just written is displayed inside the link dialog.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Sans explorateur de fichiers sur l'appareil, on bascule sur le lien.
                    OutlinedButton(onClick = {
                        if (!pickBackup()) { error = "Pas d'explorateur de fichiers sur cet appareil : passe par un lien"; step = BackupStep.ImportLink }
                    }) { Text("Depuis le stockage") }
                    OutlinedButton(onClick = { open(BackupStep.ImportLink) }) { Text("Depuis un lien") }
                }
            }
        }

        // ---------- Restaurer : lien distant ----------
        BackupStep.ImportLink -> {
            // The URL is held in a holder because downloadAccountsBackup receives urlState, not
            // the text.
            val urlState = remember { mutableStateOf("") }
            var url by urlState
            // Confirm requires a non-blank address. onConfirm sets busy and clears any previous
            // error before the coroutine starts.
            BackupDialog(
                title = "Restaurer depuis un lien",
                busy = busy, error = error, confirmLabel = "Télécharger", confirmEnabled = url.isNotBlank(),
                onConfirm = {
                    busy = true; error = null
                    scope.launch { downloadAccountsBackup(state, urlState, stepState, errorState, busyState) }
                },
                onDismiss = { open(null) },
            ) {
                Text(
                    "Pratique pour une TV : dépose le fichier de sauvegarde sur un site ou un serveur à toi, " +
                        "puis saisis son adresse ici. Le fichier reste illisible sans le mot de passe.",
                    color = Cm.textMuted, fontSize = 13.sp,
                )
                // The URI keyboard with autocorrect off avoids a TV keyboard rewriting the typed
                // address.
                RemoteTextField(
                    value = url, onValueChange = { url = it },
                    label = "Adresse du fichier", placeholder = "https://exemple.com/SoufflyTV-comptes.json",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, autoCorrectEnabled = false),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        // ---------- Restaurer : mot de passe puis fusion ----------
        is BackupStep.ImportPassword -> {
            // remember is keyed on s, so a different ImportPassword value, such as another picked
            // file, starts with an empty password field.
            val passState = remember(s) { mutableStateOf("") }
            var pass by passState
            // The picked file's name appears in the title, so the user can see which backup the
            // password applies to.
            BackupDialog(
                title = "Restaurer « ${s.fileName} »",
                busy = busy, error = error, confirmLabel = "Restaurer", confirmEnabled = pass.isNotEmpty(),
                onConfirm = {
                    busy = true; error = null
                    // A wrong password or malformed content leaves the dialog open with its error and the
                    // typed password kept.
                    scope.launch { importAccountsBackup(state, s, passState, stepState, errorState, bannerState, busyState) }
                },
                onDismiss = { open(null) },
            ) {
                Text("Mot de passe choisi lors de la sauvegarde :", color = Cm.textMuted, fontSize = 13.sp)
                // Restore is enabled for any non-empty password. The length minimum applies only
                // when creating a backup.
                PasswordField("Mot de passe de la sauvegarde", pass) { pass = it }
            }
        }
    }
}

/** Boîte de dialogue commune aux étapes : progression, erreur, et actions Annuler / Valider. */
@Composable
private fun BackupDialog(
    title: String,
    busy: Boolean,
    error: String?,
    confirmLabel: String?,
    confirmEnabled: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    // While busy, back presses and outside taps are ignored, and both buttons are disabled. This
    // keeps the dialog from closing while a launched job is still running against its state.
    AppAlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = title,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                content()
                // The progress row appears below the step's own content, so the fields stay
                // visible while work runs.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = Cm.cyan, strokeWidth = 2.dp)
                        Spacer(Modifier.width(10.dp))
                        Text("Patiente…", color = Cm.textMuted, fontSize = 13.sp)
                    }
                }
                // An error is shown beneath everything else and stays until a helper or a step
                // change clears it.
                error?.let { Text(it, color = Cm.error, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            confirmLabel?.let {
                // A null confirmLabel draws no confirm button at all. Otherwise the button needs
                // both the step's own condition and not busy.
                TextButton(onClick = onConfirm, enabled = confirmEnabled && !busy) { Text(it) }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) { Text(if (confirmLabel == null) "Fermer" else "Annuler") }
        },
    )
}

/** Champ de mot de passe avec case « Afficher ». */
@Composable
private fun PasswordField(label: String, value: String, supportingText: String? = null, onValueChange: (String) -> Unit) {
    // Visibility is remembered per field, so showing the first password does not reveal the
    // confirmation.
    var visible by remember { mutableStateOf(false) }
    Column {
        // Masking and the keyboard type both follow visible: hidden text uses the password
        // keyboard, shown text uses the plain one.
        RemoteTextField(
            value = value, onValueChange = onValueChange,
            label = label, isPassword = !visible,
            isError = supportingText != null, supportingText = supportingText,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (visible) KeyboardType.Text else KeyboardType.Password,
                autoCorrectEnabled = false,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // As with the backup checkbox, the row carries the click and the checkbox only displays
        // the state, giving one focusable toggle for TV navigation.
        Row(
            modifier = Modifier.padding(top = 2.dp)
                .tvClickable(onClick = { visible = !visible }).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = visible, onCheckedChange = null,
                colors = CheckboxDefaults.colors(Cm.cyan, checkmarkColor = Cm.onCyan),
            )
            Spacer(Modifier.width(6.dp))
            Text("Afficher", color = Cm.text, fontSize = 13.sp)
        }
    }
}
