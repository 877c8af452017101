package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.ImportSummary
import fr.brariro.soufflytv.data.BackupException
import fr.brariro.soufflytv.data.toUserMessage
import kotlinx.coroutines.CancellationException

/**
 * Déchiffre la sauvegarde avec le mot de passe saisi et fusionne les comptes,
 * puis ferme la feuille et affiche un résumé. Une BackupException affiche son
 * propre message ; toute autre erreur est traduite en message lisible.
 */
internal suspend fun importAccountsBackup(
    state: AppState,
    current: BackupStep,
    password: MutableState<String>,
    step: MutableState<BackupStep?>,
    dialogError: MutableState<String?>,
    status: MutableState<Pair<String, Boolean>?>,
    busy: MutableState<Boolean>,
) = try {
    // A step other than ImportPassword makes this cast throw, which lands in the generic error
    // branch.
    val content = (current as BackupStep.ImportPassword).content
    val summary: ImportSummary = state.importAccounts(content, password.value)
    // The sheet closes only after a successful import; on failure it stays open showing the error.
    openStep(step, dialogError, null)
    val total = summary.added + summary.updated
    buildString {
        // Plural only above one: added 2, updated 1 gives "3 comptes restaurés (2 ajoutés, 1 mis à
        // jour)".
        append("$total compte${if (total > 1) "s" else ""} restauré${if (total > 1) "s" else ""}")
        if (summary.added > 0 && summary.updated > 0) {
            append(" (${summary.added} ajouté${"s".takeIf { summary.added > 1 } ?: ""}, ")
            append("${summary.updated} mis à jour)")
        }
        if (summary.full) append(", avec favoris, historique, filtres, rappels et réglages")
    }.let { message -> status.value = message to false }
} catch (e: CancellationException) {
    // Laisse remonter l'annulation.
    throw e
} catch (e: BackupException) {
    dialogError.value = e.message
} catch (e: Throwable) {
    dialogError.value = e.toUserMessage()
} finally {
    busy.value = false
}
