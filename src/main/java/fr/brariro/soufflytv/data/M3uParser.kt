/*
 * Turns M3U text into channels and EPG URLs in one pass over its lines. The #EXTM3U header sets
 * playlist-wide catch-up defaults. #EXTINF, #EXTGRP and #EXTVLCOPT lines fill pending state, which
 * the next non-# line, the stream URL, turns into a Channel before the state is reset. Per-entry
 * attributes win over the header defaults, so metadata must come before its URL line.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType

/**
 * Parseur M3U / IPTV.
 *
 * Les attributs `key="valeur"` d'une ligne `#EXTINF` deviennent les champs
 * structurels du [Channel].
 *
 * Tags pris en charge :
 *  - `#EXTM3U <k="v" …>` — catch-up global et URL(s) EPG.
 *  - `#EXTINF:<durée> <k="v" …>,<titre>` — la seule ligne obligatoire.
 *  - `#EXTGRP:` — catégorie (s'applique à une entrée, puis se réinitialise).
 *  - `#EXTVLCOPT:http-referrer` / `http-user-agent` — en-têtes de requête.
 */
object M3uParser {

    /**
     * Category used when neither group-title nor #EXTGRP gives a non-blank value.
     */
    const val NO_GROUP = "Sans catégorie"

    /** `key="value"` de façon permissive, virgules tolérées dans la valeur. */
    private val attrRegex = Regex("""([A-Za-z0-9_-]+)="([^"]*)"""")

    fun parse(text: String): M3uPlaylist {
        val channels = mutableListOf<Channel>()
        // A linked set keeps URLs in first-seen order and drops duplicates repeated across header
        // attributes.
        val epgUrls = linkedSetOf<String>()

        var pendingAttrs: Map<String, String> = emptyMap()
        var pendingHeaders = hashMapOf<String, String>()
        var pendingGroup: String? = null
        var pendingTitle: String? = null

        // Header defaults are never reset, so a later #EXTM3U line overwrites them for all
        // following entries.
        var globalCatchup: String? = null
        var globalCatchupSource: String? = null
        var globalCatchupDays: Int? = null

        fun String.orNullIfBlank(): String? = if (isBlank()) null else this

        fun resetPending() {
            pendingAttrs = emptyMap()
            pendingHeaders = hashMapOf()
            pendingGroup = null
            pendingTitle = null
        }

        for (line in text.lineSequence()) {
            // Strips a leading byte-order mark so the first #EXTM3U line still matches.
            val l = line.trim().removePrefix("\uFEFF")
            if (l.isEmpty()) continue

            when {
                // En-tête EXTM3U : catchup global + URL(s) EPG.
                l.startsWith("#EXTM3U", ignoreCase = true) -> {
                    attrRegex.findAll(l).forEach { m ->
                        val key = m.groupValues[1].lowercase()
                        val value = m.groupValues[2].trim()
                        when (key) {
                            "x-tvg-url", "tvg-url", "url-tvg" ->
                                value.split(',').map { it.trim() }
                                    .filter { it.startsWith("http", true) }
                                    .forEach(epgUrls::add)
                            "catchup-type", "catchup" -> globalCatchup = value.orNullIfBlank()
                            "catchup-source" -> globalCatchupSource = value.orNullIfBlank()
                            "catchup-days", "tvg-rec", "timeshift" ->
                                globalCatchupDays = value.toIntOrNull()
                        }
                    }
                }

                l.startsWith("#EXTINF", ignoreCase = true) -> {
                    // Only a comma outside quotes ends the metadata: with `#EXTINF:-1
                    // group-title="A, B",News` the title is "News" and the group is "A, B".
                    val comma = titleComma(l)
                    val meta = if (comma >= 0) l.substring(0, comma) else l
                    pendingTitle = if (comma >= 0) l.substring(comma + 1).trim() else null
                    // A second #EXTINF before any URL replaces the attributes entirely, but
                    // headers already collected are kept.
                    pendingAttrs = attrRegex.findAll(meta)
                        .associate { it.groupValues[1].lowercase() to it.groupValues[2].trim() }
                    pendingAttrs["user-agent"]?.takeIf { it.isNotEmpty() }?.let {
                        pendingHeaders["User-Agent"] = it
                    }
                }

                // The #EXTGRP value is used only when group-title is absent or blank.
                l.startsWith("#EXTGRP:", ignoreCase = true) ->
                    pendingGroup = l.substringAfter(':').trim()

                l.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    val body = l.substringAfter(':')
                    val key = body.substringBefore('=').trim().lowercase()
                    // Without '=' the value is empty and the option is skipped.
                    val value = body.substringAfter('=', "").trim()
                    if (value.isNotEmpty()) when (key) {
                        "http-referrer", "http-referer" -> pendingHeaders["Referer"] = value
                        "http-user-agent" -> pendingHeaders["User-Agent"] = value
                    }
                }

                // Other tags leave the pending state untouched.
                l.startsWith("#") -> { /* autre métadonnée : ignorée */ }

                // Une ligne non-# = l'URL du canal.
                else -> {
                    if (pendingTitle.isNullOrBlank()) pendingTitle = null
                    pendingTitle = pendingTitle ?: pendingAttrs["tvg-name"]?.orNullIfBlank()
                                              ?: l.substringAfterLast('/')
                    val group = pendingAttrs["group-title"]?.orNullIfBlank()
                        ?: pendingGroup?.orNullIfBlank() ?: NO_GROUP

                    // If "catchup" is present but blank, catchup-type is not consulted and the
                    // header value is used.
                    val catchup = (pendingAttrs["catchup"] ?: pendingAttrs["catchup-type"])?.orNullIfBlank()
                        ?: globalCatchup
                    val catchupSource = pendingAttrs["catchup-source"]?.orNullIfBlank()
                        ?: globalCatchupSource
                    // Non-numeric days fall through to the header value, not to the next
                    // attribute.
                    val catchupDays = (pendingAttrs["catchup-days"]
                        ?: pendingAttrs["timeshift"]
                        ?: pendingAttrs["tvg-rec"])?.trim()?.toIntOrNull()
                        ?: globalCatchupDays
                    // Jours d'archive : 0 si le catch-up est « disabled », sinon les jours déclarés
                    // (bornés à 0..30), sinon 1 si un catch-up est déclaré, sinon 0.
                    val catchupEnabled = catchup?.takeIf { it.isNotEmpty() } != null
                        || catchupSource?.takeIf { it.isNotEmpty() } != null
                    // With catchup="default" and no days it gives 1; with days 45 it gives 30;
                    // "disabled" gives 0 even when days are set.
                    val archiveDays = when {
                        catchup.equals("disabled", ignoreCase = true) -> 0
                        catchupDays != null -> catchupDays.coerceIn(0, 30)
                        catchupEnabled -> 1
                        else -> 0
                    }

                    // The id hashes URL plus title as unsigned hex, so the same pair always yields
                    // the same id; the title is non-null here because the fallback chain ends in a
                    // plain string.
                    val entry = Channel(
                        id = "m3u:" + (l + "|" + pendingTitle).hashCode().toUInt().toString(16),
                        name = pendingTitle!!,
                        logo = pendingAttrs["tvg-logo"]?.takeIf { it.startsWith("http", true) },
                        categoryId = group,
                        stream = l,
                        number = pendingAttrs["tvg-chno"]?.toIntOrNull(),
                        headers = pendingHeaders,
                        type = guessType(l),
                        tvgId = pendingAttrs["tvg-id"]?.orNullIfBlank(),
                        archiveDays = archiveDays,
                        catchup = catchup,
                        catchupSource = catchupSource,
                    )
                    channels.add(entry)
                    // Replacing the pending map rather than clearing it keeps the headers already
                    // handed to this Channel intact.
                    resetPending()
                }
            }
        }
        // Metadata left with no following URL line is dropped.
        return M3uPlaylist(channels, epgUrls.toList())
    }

    private fun guessType(url: String): ItemType {
        val l = url.lowercase()
        // Les URL Xtream indiquent leur contenu dans le chemin.
        if ("/movie/" in l) return ItemType.MOVIE
        if ("/series/" in l) return ItemType.EPISODE
        // The query is cut off first, so "film.mkv?token=1" is still a MOVIE.
        val path = l.substringBefore('?')
        return when {
            path.endsWith(".mp4") || path.endsWith(".mkv") || path.endsWith(".avi") -> ItemType.MOVIE
            else -> ItemType.LIVE
        }
    }

    /** Offset de la virgule séparant métadonnées et titre, ignorant les virgules
     *  situées à l'intérieur des guillemets d'attributs. */
    private fun titleComma(line: String): Int {
        // Each quote toggles the state; with an unbalanced quote, later commas are ignored and -1
        // may result.
        var inQuotes = false
        for (i in line.indices) {
            val c = line[i]
            when {
                c == '"' -> inQuotes = !inQuotes
                c == ',' && !inQuotes -> return i
            }
        }
        return -1
    }
}
