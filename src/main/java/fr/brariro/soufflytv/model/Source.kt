package fr.brariro.soufflytv.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

enum class SourceType { M3U, XTREAM, STALKER }

/** Source IPTV enregistrée ; la clé "type" du JSON distingue les trois sortes. */
@Serializable
sealed class Source {
    abstract val id: String
    abstract val name: String

    val type: SourceType
        get() = when (this) {
            is M3u -> SourceType.M3U
            is Xtream -> SourceType.XTREAM
            is Stalker -> SourceType.STALKER
        }

    /** Playlist M3U par lien, ou copie locale d'un fichier importé (localFile). */
    @Serializable
    @SerialName("m3u")
    data class M3u(
        override val id: String,
        override val name: String,
        val url: String,
        val userAgent: String? = null,
        val epgUrl: String? = null,
        val localFile: String? = null,
        val localFileName: String? = null,
    ) : Source()

    @Serializable
    @SerialName("xtream")
    data class Xtream(
        override val id: String,
        override val name: String,
        val server: String,
        val username: String,
        val password: String,
    ) : Source()

    @Serializable
    @SerialName("stalker")
    data class Stalker(
        override val id: String,
        override val name: String,
        val portal: String,
        val mac: String,
        val serialNumber: String? = null,
        val deviceId: String? = null,
        val deviceId2: String? = null,
        val signature: String? = null,
    ) : Source()
}
