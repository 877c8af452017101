/*
 * Turns an AccountBackup into a password-protected JSON envelope and back. encode serializes the
 * backup to compact JSON, encrypts it with a fresh 16-byte salt and 12-byte iv, and writes the
 * header fields and Base64 values into a pretty-printed envelope. decode checks the envelope in a
 * fixed order (header, Base64, decryption, inner JSON) and turns each failure into a
 * BackupException with its own message. Both directions share one Json configuration.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.platform.passwordDecrypt
import fr.brariro.soufflytv.platform.passwordEncrypt
import fr.brariro.soufflytv.platform.secureRandomBytes
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.Json

/**
 * Chiffre/déchiffre une sauvegarde de comptes par MOT DE PASSE : la clé est dérivée par PBKDF2
 * (sel et iv aléatoires, rangés dans l'enveloppe), puis le contenu est chiffré par [passwordEncrypt].
 */
@OptIn(ExperimentalEncodingApi::class)
object AccountBackupCodec {
    private const val FORMAT = "soufflytv-comptes"
    private const val VERSION = 1
    private const val KDF = "PBKDF2-HMAC-SHA256"
    /**
     * Only written into new envelopes; decode uses the count stored in the file, so a file with a
     * different count still opens if it falls in the accepted range.
     */
    private const val ITERATIONS = 210_000
    const val MIN_PASSWORD_LENGTH = 6

    private val json = Json {
        ignoreUnknownKeys = true      // les champs inconnus sont ignorés
        classDiscriminator = "type"   // clé du polymorphisme des Source
        encodeDefaults = true
    }
    /**
     * Inherits every setting of json and only adds indentation; it is used just for the outer
     * envelope.
     */
    private val prettyJson = Json(json) { prettyPrint = true }

    fun encode(backup: AccountBackup, password: String): String {
        // Rejects short passwords before any work, so no envelope is produced for them.
        require(password.length >= MIN_PASSWORD_LENGTH) { "Mot de passe trop court" }
        val salt = secureRandomBytes(16)
        val iv = secureRandomBytes(12)
        val backupJson = json.encodeToString(AccountBackup.serializer(), backup).encodeToByteArray()
        val payload = passwordEncrypt(backupJson, password, salt, iv, ITERATIONS)
        return prettyJson.encodeToString(
            BackupEnvelope.serializer(),
            BackupEnvelope(
                format = FORMAT, version = VERSION, kdf = KDF, iterations = ITERATIONS,
                salt = Base64.Default.encode(salt), iv = Base64.Default.encode(iv),
                payload = Base64.Default.encode(payload),
            ),
        ) + "\n"
    }

    fun decode(text: String, password: String): AccountBackup {
        val env = try {
            json.decodeFromString(BackupEnvelope.serializer(), text.trim())
        } catch (e: Exception) {
            throw BackupException("Ce fichier n'est pas une sauvegarde de comptes SoufflyTV")
        }
        if (env.format != FORMAT) throw BackupException("Ce fichier n'est pas une sauvegarde de comptes SoufflyTV")
        // Any version up to VERSION passes; only a higher version or a different key-derivation
        // name is refused.
        if (env.version > VERSION || env.kdf != KDF) {
            throw BackupException("Sauvegarde faite par une version plus récente de SoufflyTV : mets l'application à jour")
        }
        // Nombre d'itérations accepté : de 10 000 à 5 000 000.
        if (env.iterations !in 10_000..5_000_000) throw BackupException("Sauvegarde abîmée")
        val salt: ByteArray; val iv: ByteArray; val payload: ByteArray
        try {
            // Base64.Default throws IllegalArgumentException on malformed text, which the catch
            // below reports as damage.
            salt = Base64.Default.decode(env.salt); iv = Base64.Default.decode(env.iv)
            payload = Base64.Default.decode(env.payload)
        } catch (e: IllegalArgumentException) {
            throw BackupException("Sauvegarde abîmée")
        }
        // Tout échec du déchiffrement est pris pour un mauvais mot de passe.
        val backupJson = try {
            // Uses env.iterations, not ITERATIONS, so the key is derived exactly as it was at
            // encoding.
            passwordDecrypt(payload, password, salt, iv, env.iterations).decodeToString()
        } catch (e: Exception) {
            throw BackupException("Mot de passe incorrect")
        }
        return try {
            json.decodeFromString(AccountBackup.serializer(), backupJson)
        } catch (e: Exception) {
            throw BackupException("Sauvegarde abîmée")
        }
    }
}
