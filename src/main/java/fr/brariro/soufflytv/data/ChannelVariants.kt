package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import kotlin.text.Regex

/**
 * Compared with lowercased tokens, so "1080P" matches too.
 */
private val RESOLUTION_WORDS = setOf(
    "2160p", "2160", "1080p", "1080i", "1080", "720p", "720", "576p", "576", "480p",
)

/**
 * Derives the visible quality label of a channel variant from the channel name
 * itself. Returns a human label and a rank (higher = better). Rank ties between
 * different labels are broken by alphabetical order in [groupVariants].
 */
fun qualityOf(name: String): Pair<String, Int> {
    // Any non-letter, non-digit splits, so "TF1|FHD" gives {tf1, fhd}; whole tokens only, so
    // "hdtv" is not "hd".
    val tokens = name.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()
    // First match wins: "4K HD" is UHD. An untagged name ranks 2, between SD and HD.
    val (label, rank) = when {
        "8k" in tokens -> "8K" to 6
        tokens.any { it == "4k" || it == "uhd" || it == "2160p" || it == "2160" } -> "UHD" to 5
        tokens.any { it == "fhd" || it == "1080p" || it == "1080" || it == "1080i" } -> "FHD" to 4
        tokens.any { it == "hd" || it == "720p" || it == "720" || it == "hq" } -> "HD" to 3
        tokens.any { it == "sd" || it == "576p" || it == "480p" || it == "576" || it == "lq" } -> "SD" to 1
        else -> "Standard" to 2
    }
    val flags = buildList {
        if (tokens.any { it == "hevc" || it == "h265" || it == "x265" }) add("HEVC")
        if (tokens.any { it == "50fps" || it == "60fps" }) add("50 fps")
        if ("hdr" in tokens || "hdr10" in tokens) add("HDR")
        if ("backup" in tokens) add("secours")
    }
    // Flags change only the label: "FHD HEVC HDR" keeps rank 4.
    val full = if (flags.isEmpty()) label else "$label ${flags.joinToString(" ")}"
    return full to rank
}

/**
 * Human name for one variant: the channel name with the noise stripped —
 * leading country-code prefixes, bracketed tags, quality and resolution words
 * and surrounding separators. Falls back to the trimmed original name when
 * nothing is left.
 */
fun variantDisplayName(name: String): String {
    var s = name.replace(COUNTRY_PREFIX, "")
    s = s.replace(BRACKETS, " ")
    // Punctuation-only tokens such as "|" become empty and are dropped; '+' is kept.
    val kept = s.split(Regex("\\s+")).filter { raw ->
        val token = raw.lowercase().filter { it.isLetterOrDigit() || it == '+' }
        token.isNotEmpty() && token !in QUALITY_WORDS && token !in RESOLUTION_WORDS
    }.joinToString(" ").trim(' ', '-', '|', ':', '–')
    return kept.ifEmpty { name.trim() }
}

/**
 * Clusters channels that very likely denote the same service, reusing the
 * canonical base name from the EPG matching. Channels whose base name is
 * shorter than two characters stay alone.
 */
fun groupVariants(channels: List<Channel>): List<ChannelGroup> =
    channels.groupBy { channel ->
        // Resolution tags must rank, never split: strip them before taking
        // the canonical base name.
        val stripped = channel.name.split(Regex("\\s+"))
            .filter { it.lowercase() !in RESOLUTION_WORDS }
            .joinToString(" ")
        // The "id:" key keeps a channel with a too-short base name in a group of its own.
        epgBaseName(stripped).let { if (it.length < 2) "id:${channel.id}" else it }
    }.map { (base, list) ->
        val variants = list.distinctBy { it.id }
            .map { ch -> val (quality, rank) = qualityOf(ch.name); ChannelVariant(ch, quality, rank) }
            .sortedWith(compareBy<ChannelVariant> { it.rank }.thenBy { it.quality })
            .let { vs ->
                // Several channels can carry the same label; number only the
                // duplicates so every variant stays uniquely identifiable.
                val used = HashMap<String, Int>()
                // Two "HD" variants become "HD" and "HD 2"; the first keeps the plain label.
                vs.map { v ->
                    val n = (used[v.quality] ?: 0) + 1
                    used[v.quality] = n
                    if (n == 1) v else v.copy(quality = "${v.quality} $n")
                }
            }
        // Named after the first channel in input order, not the sorted main entry.
        ChannelGroup(base, variantDisplayName(list.first().name), variants)
    }

/** Variant selected for [quality], falling back to the group's main entry. */
fun ChannelGroup.variantFor(quality: String?): ChannelVariant =
    if (quality.isNullOrEmpty()) variants.first()
    else variants.firstOrNull { it.quality == quality }
        // Label match first, then rank.
        ?: run {
            // A label such as "HD 2" that matches no variant still maps to rank 3 through its "hd"
            // token.
            val rank = qualityOf(quality).second
            variants.firstOrNull { it.rank == rank }
                ?: variants.first()
        }
