/*
 * Decides whether a programme can be replayed and builds catch-up URLs for it. m3uCatchupUrl
 * chooses a scheme from the channel's catchup tag and catchup source, then hands off to template
 * filling, Flussonic path rewriting, or an Xtream timeshift URL derived from the live stream.
 * xcUrlFromLive parses the live URL and passes its parts to xtreamTimeshiftUrl. Times come in as
 * epoch milliseconds and are turned into seconds, minutes or formatted dates for URLs, always
 * through an injectable format function that defaults to formatZoned.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.formatZoned

/**
 * Milliseconds in one day (24 × 60 × 60 × 1000).
 */
private const val DAY_MS = 86_400_000L

/** A programme is replayable only if it aired in the past, inside the channel's archive window. */
fun isReplayable(channel: Channel, programme: Programme, now: Long): Boolean {
    if (channel.archiveDays <= 0) return false
    // The programme must have begun more than MINUTE_MS before now, so one that is only just
    // starting is not offered.
    val started = programme.start < now - MINUTE_MS
    // For example, with archiveDays = 3 the start must be no older than 259,200,000 ms before now.
    val withinWindow = programme.start >= now - channel.archiveDays * DAY_MS
    return started && withinWindow
}

/** Builds a timeshifted Channel for [programme] of this channel. */
fun Channel.replayOf(programme: Programme): Channel = copy(
    id = "${id}@${programme.start / 1000}",
    name = programme.title,
    replayStart = programme.start,
    replayStop = programme.stop,
    plot = programme.description,
    replayId = programme.id,
)

/** Duration in whole minutes (rounded up, min 1) for Xtream timeshift. */
fun replayMinutes(start: Long, stop: Long): Long = ((stop - start + 59_999) / 60_000).coerceAtLeast(1)

/** Xtream timeshift catch-up URL. */
fun xtreamTimeshiftUrl(
    base: String, user: String, pass: String, streamId: String,
    start: Long, stop: Long, serverZone: String?, ext: String,
    format: (epochMillis: Long, zone: String?, pattern: String) -> String = ::formatZoned,
): String {
    // The start is formatted in the server's zone, not UTC.
    val stamp = format(start, serverZone, "yyyy-MM-dd:HH-mm")
    // Rounds up, so a programme lasting 5,400,001 ms becomes (5,400,001 + 59,999) / 60,000 = 91
    // minutes.
    val dur = replayMinutes(start, stop)
    return "$base/timeshift/$user/$pass/$dur/$stamp/$streamId.$ext"
}

/** M3U URL-rewrite replay: `append`, `flussonic*`, `xc`, `timeshift`, or a catchup-source template. Null = cannot. */
fun m3uCatchupUrl(
    channel: Channel,
    start: Long,
    stop: Long,
    now: Long,
    format: (epochMillis: Long, zone: String?, pattern: String) -> String = ::formatZoned,
): String? {
    val base = channel.stream
    val cs = channel.catchupSource?.trim().orEmpty()
    // Missing values become empty strings, and the tag is lowercased so that matching ignores
    // case.
    val tag = channel.catchup?.trim()?.lowercase().orEmpty()
    // A recognised tag returns here and never reaches the source-based fallback below, so "append"
    // with no source gives null.
    when (tag) {
        "append" -> return if (cs.isEmpty()) null else base + fillCatchupTemplate(cs, start, stop, now, format)
        "flussonic", "fs", "flussonic-hls", "flussonic-ts" -> return flussonicUrl(base, start, stop, tag)
        "xc" -> return xcUrlFromLive(base, start, stop, format)
        "timeshift", "shift" -> {
            val begin = start / 1000
            val lom = now / 1000
            // Uses & if the live URL already has a query string.
            val join = if (base.contains('?')) "&" else "?"
            return "$base${join}utc=$begin&lutc=$lom"
        }
    }
    // An absolute template replaces the live URL instead of being appended to it.
    val isFullUrl = cs.startsWith("http", true) || cs.startsWith("rtmp", true)
    return when {
        isFullUrl -> fillCatchupTemplate(cs, start, stop, now, format)
        cs.isNotEmpty() -> base + fillCatchupTemplate(cs, start, stop, now, format)
        // With no tag, an archive is enough to try the Xtream form; xcUrlFromLive returns null if
        // the URL does not match it.
        tag.isEmpty() && channel.archiveDays > 0 -> xcUrlFromLive(base, start, stop, format)
        else -> null
    }
}

/** Fill Kodi-style catchup template placeholders. Unknown placeholders are left untouched. [format] is injectable. */
fun fillCatchupTemplate(
    template: String,
    start: Long,
    stop: Long,
    now: Long,
    format: (epochMillis: Long, zone: String?, pattern: String) -> String = ::formatZoned,
): String {
    val startS = start / 1000
    val stopS = stop / 1000
    val nowS = now / 1000
    // Both values are clamped at 0, so a stop before the start or a future start yields 0.
    val durationS = (stopS - startS).coerceAtLeast(0)
    val offsetS = (nowS - startS).coerceAtLeast(0)

    // ${utc:Ymd} / {utcend:...} / {lutc:...} / {now:...}
    var result = Regex("\\$?\\{(utc|utcend|start|end|lutc|now):([^}]+)\\}").replace(template) { m ->
        val epoch = when (m.groupValues[1]) {
            "utcend", "end" -> stop
            "utc", "start" -> start
            else -> now
        }
        // Formatted placeholders always use UTC, whatever the server zone.
        format(epoch, "UTC", kodiToJavaPattern(m.groupValues[2]))
    }
    // ${duration:60} / ${offset:60}
    result = Regex("\\$?\\{(duration|offset):(\\d+)\\}").replace(result) { m ->
        val div = m.groupValues[2].toLongOrNull()?.takeIf { it > 0 } ?: 1
        // For example, ${duration:60} with a 5,400 s programme gives 90.
        val value = if (m.groupValues[1] == "duration") durationS else offsetS
        (value / div).toString()
    }
    // plain {utc} {timestamp} {now}
    val epochVals = mapOf(
        "utc" to startS, "start" to startS,
        "utcend" to stopS, "end" to stopS,
        "lutc" to nowS, "now" to nowS, "timestamp" to nowS,
        "duration" to durationS, "offset" to offsetS,
    )
    // unknown keys keep their original text
    result = Regex("\\$?\\{([a-z]+)\\}").replace(result) { it.groupValues[1].let { k -> (epochVals[k]?.toString()) ?: it.value } }
    // {Y}{m}{d}{H}{M}{S}
    val tokens = mapOf("Y" to "yyyy", "m" to "MM", "d" to "dd", "H" to "HH", "M" to "mm", "S" to "ss")
    // Single letters run last. The plain pass left {m} and {d} as they were, because they are not
    // keys in epochVals. All letters format the start time in UTC.
    result = Regex("\\{([YmdHMS])\\}").replace(result) { m -> format(start, "UTC", tokens.getValue(m.groupValues[1])) }
    return result
}

/**
 * Turns a strftime-like pattern into a Java date pattern. "%Y-%m-%d" becomes "yyyy'-'MM'-'dd"; any
 * other character is quoted as literal text.
 */
fun kodiToJavaPattern(kodi: String): String {
    val map = mapOf('Y' to "yyyy", 'm' to "MM", 'd' to "dd", 'H' to "HH", 'M' to "mm", 'S' to "ss")
    val out = StringBuilder()
    val literal = StringBuilder()
    fun flushLiteral() {
        if (literal.isNotEmpty()) {
            // Doubling a single quote is how a quote is written inside a quoted Java date-pattern
            // literal.
            out.append('\'').append(literal.toString().replace("'", "''")).append('\'')
            literal.clear()
        }
    }
    for (c in kodi.replace("%", "")) {
        val tok = map[c]
        if (tok != null) { flushLiteral(); out.append(tok) } else literal.append(c)
    }
    flushLiteral()
    return out.toString()
}

/** Flussonic catch-up: URL → TS request or timeslice playlist, preserving ? params. */
fun flussonicUrl(stream: String, start: Long, stop: Long, type: String): String? {
    val qIdx = stream.indexOf('?')
    val query = stream.substringAfter('?', "").let { if (it.isEmpty()) "" else "?$it" }
    val path = if (qIdx >= 0) stream.substring(0, qIdx) else stream
    val slash = path.lastIndexOf('/')
    val folder = if (slash >= 0) path.substring(0, slash) else ""
    // A URL with no slash, or a bare "/file", gives no folder and returns null.
    if (folder.isEmpty()) return null
    val file = path.substring(slash + 1)
    val startS = start / 1000
    // The length is at least 60 s.
    val totalS = ((stop - start) / 1000).coerceAtLeast(60)
    return when {
        // Plain "flussonic"/"fs" tags follow the file extension. For example, …/ch/index.m3u8 with
        // start 1000 s and stop 4600 s becomes …/ch/index-1000-3600.m3u8 plus the query.
        type == "flussonic-hls" ||
            (type != "flussonic-ts" && file.endsWith(".m3u8", true)) -> {
            val base = file.removeSuffix(".m3u8").removeSuffix(".M3U8").ifEmpty { "index" }
            "$folder/$base-$startS-$totalS.m3u8$query"
        }
        else -> "$folder/timeshift_abs-$startS.ts$query"
    }
}

/** Derive an Xtream timeshift replay URL from a live stream URL of the form {base}/{user}/{pass}/{id}[.ext]. */
fun xcUrlFromLive(
    stream: String, start: Long, stop: Long, format: (Long, String?, String) -> String = ::formatZoned
): String? {
    val withoutQuery = stream.substringBefore('?')
    // Matches scheme and host, an optional live/ segment, user, password, a numeric id, and an
    // optional extension.
    val regex = Regex("^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\\d+)(?:\\.(\\w+))?$")
    val m = regex.find(withoutQuery) ?: return null
    val (base, user, pass, id, ext) = m.destructured
    return xtreamTimeshiftUrl(base, user, pass, id, start, stop, null, ext.ifEmpty { "ts" }, format)
}
