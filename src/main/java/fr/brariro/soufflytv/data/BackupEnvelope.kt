package fr.brariro.soufflytv.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Enveloppe d'une sauvegarde chiffrée : paramètres de dérivation de clé
 * (`kdf`, `iterations`, `salt`), `iv` et contenu chiffré, sérialisé sous
 * la clé `data`.
 */
@Serializable
data class BackupEnvelope(
    val format: String,
    val version: Int,
    val kdf: String,
    val iterations: Int,
    val salt: String,
    val iv: String,
    @SerialName("data") val payload: String,
)
