package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.hostOf
import fr.brariro.soufflytv.data.toUserMessage
import kotlinx.coroutines.CancellationException

/**
 * Télécharge la sauvegarde depuis l'URL saisie puis passe à l'étape de saisie
 * du mot de passe. Les échecs sont signalés dans la feuille.
 */
internal suspend fun downloadAccountsBackup(
    state: AppState,
    url: MutableState<String>,
    step: MutableState<BackupStep?>,
    dialogError: MutableState<String?>,
    busy: MutableState<Boolean>,
) = try {
    val trimmed = url.value.trim()
    val content = state.downloadText(trimmed)
    // The password step receives the host of the trimmed URL along with the downloaded content.
    openStep(step, dialogError, BackupStep.ImportPassword(hostOf(url.value.trim()), content))
} catch (e: CancellationException) {
    // Cancellation is rethrown rather than reported as a failed download.
    throw e
} catch (e: Throwable) {
    dialogError.value = "Téléchargement impossible : ${e.toUserMessage()}"
} finally {
    busy.value = false
}
