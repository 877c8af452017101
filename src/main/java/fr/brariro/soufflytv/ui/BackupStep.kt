package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState

/** Étapes de la boîte sauvegarde/import. */
internal sealed interface BackupStep {
    data object Export : BackupStep

    data object ImportChoice : BackupStep

    data object ImportLink : BackupStep

    /**
     * Holds the picked file's name and content while a password is asked for.
     */
    data class ImportPassword(val fileName: String, val content: String) : BackupStep
}

/** Passe à l'étape [next] (null ferme la feuille) en effaçant l'erreur de l'étape précédente. */
internal fun openStep(step: MutableState<BackupStep?>, error: MutableState<String?>, next: BackupStep?) {
    step.value = next
    error.value = null
}
