package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.platformHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.http.Url
import kotlin.io.encoding.Base64
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

const val DEFAULT_USER_AGENT = "VLC/3.0.21 LibVLC/3.0.21"

/** User agent of a MAG set-top box. */
const val MAG_USER_AGENT =
    "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"

val LenientJson = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

fun createHttpClient(): HttpClient = platformHttpClient {
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        socketTimeoutMillis = 60_000
        requestTimeoutMillis = 180_000
    }
    followRedirects = true
    expectSuccess = false
}

fun newId(): String = Random.nextLong().toULong().toString(16)

fun normalizeUrl(input: String): String {
    val t = input.trim()
    return if (t.contains("://")) t else "http://$t"
}

/** scheme://host[:port], sans chemin ni paramètres. */
fun originOf(url: Url): String = buildString {
    append(url.protocol.name)
    append("://")
    append(url.host)
    if (url.port != url.protocol.defaultPort) append(':').append(url.port)
}

/** Host of an arbitrary URL, or the trimmed input when none can be parsed. */
fun hostOf(input: String): String =
    runCatching { Url(normalizeUrl(input)).host }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: input.trim()

private val MAC_REGEX = Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")

fun normalizeMac(input: String): String {
    val hex = input.uppercase().filter { it in '0'..'9' || it in 'A'..'F' }
    return if (hex.length == 12) hex.chunked(2).joinToString(":") else input.trim().uppercase()
}

fun isValidMac(input: String): Boolean = MAC_REGEX.matches(normalizeMac(input))

/** Extrait (origine, username, password) d'une URL de lecture Xtream, si présente. */
fun parseXtreamUrl(input: String): Triple<String, String, String>? {
    if (!input.contains("username=")) return null
    val url = runCatching { Url(normalizeUrl(input)) }.getOrNull() ?: return null
    val user = url.parameters["username"] ?: return null
    val pass = url.parameters["password"] ?: return null
    return Triple(originOf(url), user, pass)
}

val Source.kindLabel: String
    get() = when (this) {
        is Source.M3u -> "M3U"
        is Source.Xtream -> "XTREAM"
        is Source.Stalker -> "STALKER"
    }

val Source.detail: String
    get() = when (this) {
        is Source.M3u -> hostOf(url)
        is Source.Xtream -> "$username @ ${hostOf(server)}"
        is Source.Stalker -> "$mac @ ${hostOf(portal)}"
    }

fun JsonObject.s(key: String): String? {
    val primitive = this[key] as? JsonPrimitive ?: return null
    if (primitive is JsonNull) return null
    return primitive.content.trim()
        .takeIf { it.isNotEmpty() && it != "null" }
}

/** Returns the objects of a JSON array, or of an object's values. */
fun JsonElement?.asObjects(): List<JsonObject> = when (this) {
    is JsonArray -> this.filterIsInstance<JsonObject>()
    is JsonObject -> this.values.filterIsInstance<JsonObject>()
    else -> emptyList()
}

/**
 * Parses the text as JSON starting at the first '{' or '[', skipping anything
 * before it; null when there is none or the JSON is invalid.
 */
fun parseJsonOrNull(text: String): JsonElement? {
    val start = text.indexOfFirst { it == '{' || it == '[' }
    if (start < 0) return null
    return try {
        LenientJson.parseToJsonElement(text.substring(start))
    } catch (e: Exception) {
        null
    }
}

fun decodeBase64OrRaw(value: String?): String? {
    if (value.isNullOrBlank()) return null
    val raw = value.trim()
    return try {
        val decoded = Base64.Default.decode(raw).decodeToString()
        // Broken encoding produces replacement characters; prefer raw text then.
        if (decoded.contains('\uFFFD')) raw else decoded.trim().takeIf { it.isNotEmpty() }
    } catch (e: IllegalArgumentException) {
        value.trim()
    }
}

private val ADULT_REGEX =
    Regex("""(?i)(\badult|xxx|\+ ?18|18 ?\+|porn|for adults|adultes|\bsexy?\b)""")

fun isAdultCategory(name: String): Boolean = ADULT_REGEX.containsMatchIn(name)

/** Maps any exception to a short, human-readable French message for the UI. */
fun Throwable.toUserMessage(): String {
    if (this is IptvException) return message ?: "Erreur"
    if (this is HttpRequestTimeoutException) return "Le serveur ne répond pas (délai dépassé)"
    val name = this::class.simpleName ?: ""
    return when {
        "UnknownHost" in name || "UnresolvedAddress" in name ->
            "Adresse du serveur introuvable"
        "Timeout" in name -> "Le serveur ne répond pas (délai dépassé)"
        "Connect" in name -> "Connexion au serveur impossible"
        "SSL" in name || "Certificate" in name -> "Erreur de sécurité (certificat SSL)"
        else -> "Erreur réseau : ${message ?: name.ifEmpty { "inconnue" }}"
    }
}

/** Duration label for a number of minutes; null when not positive. */
fun runtimeLabel(totalMinutes: Int): String? {
    if (totalMinutes <= 0) return null
    return if (totalMinutes < 60) "${totalMinutes} min"
    else "${totalMinutes / 60}h${(totalMinutes % 60).toString().padStart(2, '0')}"
}

/**
 * Durée du provider (minutes, ou heures et minutes, ou heures, minutes et secondes)
 * en minutes — null si non parseable.
 */
fun parseRuntimeMinutes(text: String?): Int? {
    val t = text?.trim() ?: return null
    if (t.isEmpty()) return null
    val parts = t.split(*charArrayOf(':')).map { it.trim().toIntOrNull() ?: return null }
    val minutes = when (parts.size) {
        1 -> parts[0]
        2 -> parts[0] * 60 + parts[1]
        3 -> parts[0] * 60 + parts[1] + if (parts[2] >= 30) 1 else 0
        else -> null
    }
    return minutes?.takeIf { it > 0 }
}

/** Rating provider ("3.5", "7,2", "6") → "3,5" (sur 10) — null si inexploitable. */
fun ratingValue(text: String?): String? {
    val value = text?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: return null
    if (!(value > 0.0 && value <= 10.0)) return null
    val tenths = Math.rint(value * 10).toInt()
    return "${tenths / 10},${tenths % 10}"
}

/** Libellé de la note, à partir de [ratingValue] — null si inexploitable. */
fun ratingLabel(text: String?): String? = ratingValue(text)?.let { "★ " + it }

/**
 * Une ligne de méta (année, genre, durée, note) depuis les données brutes — null si vide.
 */
fun movieMetaLine(
    year: String?,
    genre: String?,
    minutes: Int?,
    rating: String?,
): String? {
    val yearLabel = year?.trim()?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
    val parts = buildList {
        if (yearLabel != null) add(yearLabel)
        genre?.trim()?.takeIf { it.isNotEmpty() && it != "" }?.let(::add)
        minutes?.let { runtimeLabel(it)?.let(::add) }
        ratingLabel(rating)?.let(::add)
    }
    return parts.joinToString(" · ").takeIf { it.isNotEmpty() }
}

/**
 * URL de visionnage YouTube d'un trailer : id de vidéo YouTube ou URL complète. null si aucun.
 */
fun trailerUrl(raw: String?): String? {
    val value = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return when {
        value.startsWith("http://", ignoreCase = true) ||
            value.startsWith("https://", ignoreCase = true) -> value
        value.matches(YOUTUBE_ID) -> "https://www.youtube.com/watch?v=$value"
        else -> null
    }
}

private val YOUTUBE_ID = Regex("[A-Za-z0-9_-]{11}")

/** Host du portail/serveur d'une source — null si vide. */
fun Source.serverHost(): String? = when (this) {
    is Source.Xtream -> hostOf(server)
    is Source.M3u -> url.takeIf { it.isNotBlank() }?.let(::hostOf)
    is Source.Stalker -> hostOf(portal)
}?.takeIf { it.isNotBlank() }
