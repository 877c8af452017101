package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme

internal const val HOUR_MS = 3_600_000L
internal const val MINUTE_MS = 60_000L

/**
 * Normalisation d'un nom de chaîne : minuscules, seules les lettres et chiffres
 * sont conservés, puis un éventuel suffixe de qualité final ("uhd", "fhd", "hd",
 * "sd", "4k") est retiré.
 */
internal fun normalizeChannelName(name: String): String = name.lowercase()
    .filter { it.isLetterOrDigit() }
    .let { v ->
        var r = v
        for (suffix in listOf("uhd", "fhd", "hd", "sd", "4k")) {
            // At least two characters must remain after stripping, so "tf1hd" gives "tf1" but
            // "mhd" is kept. "uhd" and "fhd" come before "hd" so "tf1uhd" does not become "tf1u".
            // The break means only one suffix is ever removed.
            if (r.length > suffix.length + 1 && r.endsWith(suffix)) {
                r = r.dropLast(suffix.length)
                break
            }
        }
        r
    }

/**
 * Date XMLTV `YYYYMMDDHHmmss` (+ offset optionnel `+HHMM`) → epoch ms UTC,
 * ajusté de [EpgPrefs.offsetMs]. Les jours depuis l'epoch sont calculés à la
 * main via [daysFromCivil].
 */
internal fun parseXmltvTime(value: String): Long? {
    val t = value.trim()
    if (t.length < 12) return null
    val year = t.substring(0, 4).toIntOrNull() ?: return null
    val month = t.substring(4, 6).toIntOrNull() ?: return null
    val day = t.substring(6, 8).toIntOrNull() ?: return null
    val hour = t.substring(8, 10).toIntOrNull() ?: return null
    val minute = t.substring(10, 12).toIntOrNull() ?: return null
    val second = if (t.length >= 14) t.substring(12, 14).toIntOrNull() ?: 0 else 0
    // The day is not checked against the month's length. daysFromCivil is linear in day, so Feb 31
    // rolls over into early March.
    if (month !in 1..12 || day !in 1..31) return null
    val days = daysFromCivil(year, month, day)
    var epochSeconds = days * 86_400L + hour * 3_600L + minute * 60L + second
    val rest = t.substring(minOf(14, t.length)).trim()
    if (rest.length >= 5 && (rest[0] == '+' || rest[0] == '-')) {
        val offHours = rest.substring(1, 3).toIntOrNull() ?: 0
        val offMinutes = rest.substring(3, 5).toIntOrNull() ?: 0
        val offSeconds = offHours * 3_600L + offMinutes * 60L
        // A "+HHMM" offset means local time is ahead of UTC, so it is subtracted: 12:00 +0200
        // gives 10:00 UTC.
        epochSeconds -= if (rest[0] == '+') offSeconds else -offSeconds
    }
    return epochSeconds * 1000L + EpgPrefs.offsetMs
}

/** Jours écoulés entre le 1970-01-01 et (year, month, day) — calendrier grégorien proleptique. */
internal fun daysFromCivil(y0: Int, month: Int, day: Int): Long {
    // Years start in March, so Jan and Feb count in the previous year and the leap day falls at
    // the end of the year.
    val year = if (month <= 2) y0 - 1 else y0
    // Floor division, so negative years map to the right 400-year era.
    val era = (if (year >= 0) year else year - 399) / 400
    val yoe = year - era * 400
    val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // 719468 is the day count from 0000-03-01 to 1970-01-01. For 1970-01-01, era 4 gives 584388
    // and doe gives 135080, so the result is 0.
    return era * 146097L + doe - 719468L
}

internal fun xmlUnescape(raw: String): String {
    val s = raw.trim()
    // CDATA content is returned as-is, with no entity decoding.
    if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) {
        return s.substring(9, s.length - 3)
    }
    if (!s.contains('&')) return s
    // entités numériques (&#123; / &#x7B;) avant les entités nommées
    return NUMERIC_ENTITY.replace(s) { m ->
        val code = m.groupValues[1].let {
            if (it.startsWith("x") || it.startsWith("X")) it.substring(1).toIntOrNull(16)
            else it.toIntOrNull()
        }
        // A code that does not fit an Int is left as the raw entity text.
        if (code != null) codePointToString(code) else m.value
    }
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&apos;", "'")
        .replace("&amp;", "&")
}

// Conversion manuelle d'un code point en chaîne ; un code point négatif donne "".
private fun codePointToString(cp: Int): String {
    if (cp < 0) return ""
    if (cp < 0x10000) return cp.toChar().toString()
    // paire de substitution (surrogate pair) pour les plans supplémentaires
    val adjusted = cp - 0x10000
    // For 0x1F600, adjusted is 0xF600, giving high 0xD83D and low 0xDE00.
    val high = 0xD800 + (adjusted shr 10)
    val low = 0xDC00 + (adjusted and 0x3FF)
    return charArrayOf(high.toChar(), low.toChar()).concatToString()
}

private val NUMERIC_ENTITY = Regex("&#([xX]?[0-9a-fA-F]+);")

/** Durée lisible "1:42:07" / "42:07" à partir de millisecondes. */
internal fun formatDuration(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "$h:${m.two()}:${s.two()}" else "$m:${s.two()}"
}

private fun Long.two(): String = if (this < 10) "0$this" else "$this"

// --- Partage d'EPG entre variantes d'une même chaîne --------------------------------

internal val COUNTRY_PREFIX = Regex(
    """^[\s\[(|#*■•►▶★]*[A-Za-z]{2,3}\s*[:|\])\-–■•►▶★]+\s*"""
)
internal val BRACKETS = Regex("""[(\[{][^)\]}]*[)\]}]""")
internal val QUALITY_WORDS = setOf(
    "sd", "hd", "fhd", "uhd", "qhd", "hq", "lq", "4k", "8k", "hdr", "hdr10",
    "dolby", "vision", "hevc", "h264", "h265", "x264", "x265", "50fps", "60fps",
    "fps", "raw", "backup", "vip", "multi", "multisub", "vf", "vo", "vostfr",
    "low", "high", "plus", "full", "direct", "live",
)

/**
 * Identifiant de base d'un nom de chaîne pour le partage d'EPG entre variantes :
 * retire un préfixe pays ("US:", "[FR]", ...), tout contenu entre parenthèses
 * ou crochets, met en minuscules, segmente sur tout ce qui n'est ni lettre ni
 * chiffre ni `+`, retire les mots de [QUALITY_WORDS], puis recolle le reste en
 * ne gardant que lettres et chiffres.
 *
 * Exemples : "TF1 HD", "FR: TF1 SD" → "tf1" ; "RTL 9" → "rtl9".
 */
internal fun epgBaseName(name: String): String {
    var n = COUNTRY_PREFIX.replace(name, "")
    n = BRACKETS.replace(n, " ")
    n = n.lowercase()
    // '+' stays inside tokens during word filtering but is dropped by the final filter, so
    // "Canal+" gives "canal".
    val parts = n.split(Regex("[^\\p{L}\\p{N}+]+"))
        .filter { it.isNotEmpty() && it !in QUALITY_WORDS }
    return parts.joinToString("").filter { it.isLetterOrDigit() }
}

/**
 * Pour chaque chaîne dont l'ID est absent de `byChannel`, reprend les programmes
 * de la première chaîne-soeur présente dont le [epgBaseName] (d'au moins deux
 * caractères) est identique. Une entrée déjà présente, même vide, n'est jamais
 * écrasée.
 */
internal fun shareEpgBetweenVariants(
    channels: List<Channel>,
    byChannel: MutableMap<String, List<Programme>>,
) {
    val programmesBySiblingKey = HashMap<String, List<Programme>>()
    for (channel in channels) {
        val programmes = byChannel[channel.id] ?: continue
        val key = epgBaseName(channel.name)
        // The first channel with a given key wins. Keys shorter than 2 are never stored, so they
        // never match below.
        if (key.length >= 2 && key !in programmesBySiblingKey) programmesBySiblingKey[key] = programmes
    }
    for (channel in channels) {
        if (channel.id in byChannel) continue // déjà présente (éventuellement vide)
        val key = epgBaseName(channel.name)
        programmesBySiblingKey[key]?.let { byChannel[channel.id] = it }
    }
}
