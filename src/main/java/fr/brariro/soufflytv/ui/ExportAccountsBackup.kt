package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.backupFileName
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.platform.nowMillis
import kotlinx.coroutines.CancellationException

/**
 * Exporte les comptes chiffrés avec le mot de passe saisi, ferme la feuille,
 * puis confie le contenu à `saver` avec un nom de fichier horodaté.
 */
internal suspend fun exportAccountsBackup(
    state: AppState,
    saver: (fileName: String, content: String) -> Unit,
    password: MutableState<String>,
    full: MutableState<Boolean>,
    step: MutableState<BackupStep?>,
    dialogError: MutableState<String?>,
    busy: MutableState<Boolean>,
) = try {
    val envelope = state.exportAccounts(password.value, full.value)
    // The sheet closes only once the export succeeded, so a failed export leaves it open with its
    // error.
    openStep(step, dialogError, null)
    saver(backupFileName(nowMillis(), full.value), envelope)
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    dialogError.value = e.toUserMessage()
} finally {
    // Runs on every exit, cancellation included, so the busy flag never sticks.
    busy.value = false
}
