package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Source
import kotlinx.serialization.Serializable

/**
 * Sauvegarde des COMPTES (les sources) et de leurs playlists, avec la bibliothèque, les réglages et
 * les rappels. Elle est chiffrée par mot de passe (voir [AccountBackupCodec]) ; voyez [backupFileName]
 * pour le nom du fichier.
 */
@Serializable
data class AccountBackup(
    val exportedAt: Long,
    val sources: List<Source>,
    /** Les playlists, clé → valeur telle que stockée. */
    val playlists: Map<String, String> = emptyMap(),
    /** La bibliothèque — null si absente du fichier. */
    val library: LibraryFile? = null,
    /** Les réglages — null si absents du fichier. */
    val settings: Settings? = null,
    /** Les rappels posés — vide si absents du fichier. */
    val reminders: List<Reminder> = emptyList(),
)
