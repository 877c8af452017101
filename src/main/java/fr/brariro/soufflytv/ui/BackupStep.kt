package fr.brariro.soufflytv.ui

/** Étapes de la boîte sauvegarde/import. */
private sealed interface BackupStep {
    data object Export : BackupStep

    data object ImportChoice : BackupStep

    data object ImportLink : BackupStep

    /**
     * Holds the picked file's name and content while a password is asked for.
     */
    data class ImportPassword(val fileName: String, val content: String) : BackupStep
}
