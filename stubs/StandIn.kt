// Stand-in for the IPTV servers the app talks to (Xtream, M3U + XMLTV, Stalker portal) and for a
// DNS-over-HTTPS resolver. Not the real servers: a small replacement that computes every answer from
// stubs/catalogue.json and the request, for the tests and the local start. Streams answer with the
// short clip stubs/clip.ts (the decoder and screen are a device and are not rebuilt).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

private const val HOUR = 3_600_000L
private const val DAY = 24 * HOUR

/** A programme of the stand-in's schedule, placed relative to the time the server started. */
class Show(val id: String, val channel: JsonObject, val start: Long, val stop: Long, val title: String) {
    val description get() = "$title sur ${channel.str("name")}"
}

private fun JsonObject.str(key: String): String = this[key]!!.jsonPrimitive.content
private fun JsonObject.list(key: String): List<JsonObject> = this[key]!!.jsonArray.map { it.jsonObject }

class StandIn(port: Int = 0, dir: File = File("stubs"), private val startedAt: Long = System.currentTimeMillis()) {
    private val catalogue = Json.parseToJsonElement(File(dir, "catalogue.json").readText()).jsonObject
    private val clip = File(dir, "clip.ts").readBytes()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val tokens = mutableSetOf<String>()
    /** The request lines served, in order (tests read which stream paths were asked for). */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    val port: Int get() = server.address.port
    val base: String get() = "http://127.0.0.1:$port"

    private val channels = catalogue.list("channels")
    private val movies = catalogue.list("movies")
    private val series = catalogue.list("series")
    private val zone = catalogue.str("timezone")

    /** 24 one-hour slots per channel from six hours before the start, cycling through its shows. */
    val schedule: List<Show> = run {
        val first = startedAt - startedAt % HOUR - 6 * HOUR
        channels.flatMap { ch ->
            val shows = ch["shows"]!!.jsonArray.map { it.jsonPrimitive.content }
            (0 until 24).map { i -> Show("${ch.str("id")}-$i", ch, first + i * HOUR, first + (i + 1) * HOUR, shows[i % shows.size]) }
        }
    }

    init {
        server.createContext("/") { ex ->
            runCatching { handle(ex) }.onFailure { ex.reply(500, "text/plain", "${it.message}") }
            ex.close()
        }
    }

    fun start(): StandIn = apply { server.start() }
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val q = query(ex)
        println("${ex.requestMethod} ${ex.requestURI}")
        requests += ex.requestURI.toString()
        when {
            path == "/player_api.php" -> xtreamApi(ex, q)
            path == "/xmltv.php" -> if (account(q)) ex.reply(200, "application/xml", xmltv()) else ex.reply(401, "text/plain", "refusé")
            path == "/get.php" -> if (account(q)) ex.reply(200, "audio/x-mpegurl", m3u(xtream = q)) else ex.reply(401, "text/plain", "refusé")
            path == "/playlist.m3u" -> ex.reply(200, "audio/x-mpegurl", m3u(xtream = null))
            path == "/guide.xml" -> ex.reply(200, "application/xml", xmltv())
            path.endsWith("/server/load.php") || path.endsWith("/portal.php") -> stalker(ex, q)
            path == "/dns-query" -> doh(ex, q)
            else -> stream(ex, path, q)
        }
    }

    // ── Xtream ──────────────────────────────────────────────────────────────

    private fun account(q: Map<String, String>) =
        catalogue.list("accounts").any { it.str("username") == q["username"] && it.str("password") == q["password"] }

    private fun xtreamApi(ex: HttpExchange, q: Map<String, String>) {
        if (!account(q)) {
            if (q["action"] == null) ex.json(buildJsonObject { put("user_info", buildJsonObject { put("auth", 0) }) })
            else ex.reply(401, "text/plain", "Identifiants invalides")
            return
        }
        val cat = q["category_id"]
        fun byCategory(items: List<JsonObject>) = items.filter { cat == null || it.str("category") == cat }
        val now = System.currentTimeMillis()
        ex.json(
            when (q["action"]) {
                null -> buildJsonObject {
                    put("user_info", buildJsonObject {
                        put("username", q["username"]); put("auth", 1); put("status", "Active")
                        put("allowed_output_formats", buildJsonArray { add(JsonPrimitive("m3u8")); add(JsonPrimitive("ts")) })
                    })
                    put("server_info", buildJsonObject { put("timezone", zone); put("url", "127.0.0.1"); put("port", port.toString()) })
                }
                "get_live_categories" -> categories("live_categories")
                "get_vod_categories" -> categories("vod_categories")
                "get_series_categories" -> categories("series_categories")
                "get_live_streams" -> JsonArray(byCategory(channels).map { c ->
                    buildJsonObject {
                        put("num", c.str("num").toInt()); put("name", c.str("name")); put("stream_type", "live")
                        put("stream_id", c.str("id").toInt()); put("stream_icon", "/logos/${c.str("id")}.png")
                        put("epg_channel_id", c.str("epg")); put("category_id", c.str("category"))
                        val days = c.str("archive_days").toInt()
                        put("tv_archive", if (days > 0) 1 else 0); put("tv_archive_duration", days.toString())
                    }
                })
                "get_vod_streams" -> JsonArray(byCategory(movies).mapIndexed { i, m ->
                    buildJsonObject {
                        put("num", i + 1); put("name", m.str("name")); put("stream_id", m.str("id"))
                        put("stream_icon", "/posters/${m.str("id")}.jpg"); put("rating", m.str("rating"))
                        put("added", m.str("added")); put("category_id", m.str("category"))
                        put("container_extension", "ts"); put("plot", m.str("plot"))
                    }
                })
                "get_series" -> JsonArray(byCategory(series).mapIndexed { i, s ->
                    buildJsonObject {
                        put("num", i + 1); put("name", s.str("name")); put("series_id", s.str("id").toInt())
                        put("cover", "/posters/${s.str("id")}.jpg"); put("plot", s.str("plot")); put("rating", s.str("rating"))
                        put("last_modified", s.str("added")); put("category_id", s.str("category"))
                    }
                })
                "get_vod_info" -> movies.first { it.str("id") == q["vod_id"] }.let { m ->
                    buildJsonObject {
                        put("info", buildJsonObject {
                            put("plot", m.str("plot")); put("movie_image", "/posters/${m.str("id")}.jpg")
                            put("backdrop_path", buildJsonArray { add(JsonPrimitive("/backdrops/${m.str("id")}.jpg")) })
                            put("duration_secs", m.str("duration_secs").toInt()); put("releasedate", "${m.str("year")}-01-01")
                            put("genre", m.str("genre")); put("rating", m.str("rating")); put("director", m.str("director"))
                            put("cast", m.str("cast")); put("youtube_trailer", m.str("trailer"))
                        })
                        put("movie_data", buildJsonObject { put("stream_id", m.str("id")); put("container_extension", "ts") })
                    }
                }
                "get_series_info" -> series.first { it.str("id") == q["series_id"] }.let { s ->
                    buildJsonObject {
                        put("info", buildJsonObject {
                            put("name", s.str("name")); put("plot", s.str("plot")); put("cover", "/posters/${s.str("id")}.jpg")
                            put("releaseDate", "${s.str("year")}-09-01"); put("genre", s.str("genre")); put("rating", s.str("rating"))
                            put("director", s.str("director")); put("cast", s.str("cast"))
                        })
                        put("episodes", buildJsonObject {
                            s.list("seasons").forEach { season ->
                                put(season.str("number"), JsonArray(season.list("episodes").mapIndexed { i, e ->
                                    buildJsonObject {
                                        put("id", e.str("id")); put("season", season.str("number").toInt()); put("episode_num", i + 1)
                                        put("title", e.str("title")); put("container_extension", "ts")
                                        put("info", buildJsonObject { put("plot", "${s.str("name")} : ${e.str("title")}") })
                                    }
                                }))
                            }
                        })
                    }
                }
                "get_short_epg" -> listings(q["stream_id"], now).filter { it.stop > now }.take(q["limit"]?.toIntOrNull() ?: 4)
                    .let { buildJsonObject { put("epg_listings", JsonArray(it.map { s -> listing(s, now) })) } }
                "get_simple_data_table" -> buildJsonObject { put("epg_listings", JsonArray(listings(q["stream_id"], now).map { listing(it, now) })) }
                else -> buildJsonObject { put("error", "action inconnue") }
            },
        )
    }

    private fun categories(key: String) = JsonArray(catalogue.list(key).map {
        buildJsonObject { put("category_id", it.str("id")); put("category_name", it.str("name")); put("parent_id", 0) }
    })

    private fun listings(streamId: String?, now: Long) = schedule.filter { it.channel.str("id") == streamId }

    private fun archived(s: Show, now: Long): Boolean {
        val days = s.channel.str("archive_days").toInt()
        return days > 0 && s.stop <= now && s.start >= now - days * DAY
    }

    private fun listing(s: Show, now: Long) = buildJsonObject {
        fun b64(t: String) = Base64.getEncoder().encodeToString(t.toByteArray())
        put("id", s.id); put("epg_id", s.channel.str("epg"))
        put("title", b64(s.title)); put("description", b64(s.description))
        put("start_timestamp", (s.start / 1000).toString()); put("stop_timestamp", (s.stop / 1000).toString())
        put("now_playing", if (now in s.start until s.stop) 1 else 0); put("has_archive", if (archived(s, now)) 1 else 0)
    }

    // ── M3U and XMLTV ────────────────────────────────────────────────────────

    /** The playlist; with [xtream] credentials, the Xtream account's get.php (live and movies). */
    private fun m3u(xtream: Map<String, String>?): String = buildString {
        val auth = xtream?.let { "${it["username"]}/${it["password"]}" }
        val guide = if (auth == null) "$base/guide.xml" else "$base/xmltv.php?username=${xtream["username"]}&password=${xtream["password"]}"
        appendLine("""#EXTM3U x-tvg-url="$guide" catchup="append" catchup-source="?utc={utc}&lutc={lutc}"""")
        val groups = catalogue.list("live_categories").associate { it.str("id") to it.str("name") }
        channels.forEach { c ->
            appendLine("""#EXTINF:-1 tvg-id="${c.str("epg")}" tvg-name="${c.str("name")}" tvg-logo="$base/logos/${c.str("id")}.png" tvg-chno="${c.str("num")}" group-title="${groups[c.str("category")]}" catchup-days="${c.str("archive_days")}",${c.str("name")}""")
            appendLine(if (auth == null) "$base/m3u/${c.str("id")}.ts" else "$base/live/$auth/${c.str("id")}.ts")
        }
        if (auth != null) movies.forEach { m ->
            appendLine("""#EXTINF:-1 tvg-name="${m.str("name")}" group-title="Films",${m.str("name")}""")
            appendLine("$base/movie/$auth/${m.str("id")}.ts")
        }
    }

    private fun xmltv(): String = buildString {
        val fmt = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z").withZone(ZoneOffset.UTC)
        fun esc(t: String) = t.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("<tv>")
        channels.distinctBy { it.str("epg") }.forEach {
            appendLine("""  <channel id="${it.str("epg")}"><display-name>${esc(it.str("name"))}</display-name></channel>""")
        }
        schedule.distinctBy { it.channel.str("epg") to it.start }.forEach { s ->
            appendLine("""  <programme start="${fmt.format(Instant.ofEpochMilli(s.start))}" stop="${fmt.format(Instant.ofEpochMilli(s.stop))}" channel="${s.channel.str("epg")}">""")
            appendLine("    <title>${esc(s.title)}</title><desc>${esc(s.description)}</desc>")
            appendLine("  </programme>")
        }
        appendLine("</tv>")
    }

    // ── Stalker portal ──────────────────────────────────────────────────────

    private fun stalker(ex: HttpExchange, q: Map<String, String>) {
        val mac = ex.requestHeaders.getFirst("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("mac=") }?.removePrefix("mac=")?.let { URLDecoder.decode(it, "UTF-8") }
        val knownMac = mac != null && catalogue["macs"]!!.jsonArray.any { it.jsonPrimitive.content.equals(mac, true) }
        if (q["action"] == "handshake") {
            val token = UUID.randomUUID().toString().replace("-", "").uppercase()
            if (knownMac) synchronized(tokens) { tokens += token }
            // An unknown MAC gets no token, as a portal that refuses the box.
            return ex.json(buildJsonObject { put("js", if (knownMac) buildJsonObject { put("token", token) } else buildJsonObject {}) })
        }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (!knownMac || token == null || synchronized(tokens) { token !in tokens }) return ex.reply(401, "text/plain", "Authorization failed.")
        val now = System.currentTimeMillis()
        val play = "ffmpeg $base/stalker"
        fun page(items: List<JsonObject>): JsonObject {
            val p = q["p"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            return buildJsonObject {
                put("total_items", items.size); put("max_page_items", 14)
                put("data", JsonArray(items.drop((p - 1) * 14).take(14)))
            }
        }
        fun genres(key: String) = JsonArray(listOf(buildJsonObject { put("id", "*"); put("title", "Tout") }) +
            catalogue.list(key).map { buildJsonObject { put("id", it.str("id")); put("title", it.str("name")) } })
        fun channel(c: JsonObject) = buildJsonObject {
            put("id", c.str("id")); put("name", c.str("name")); put("number", c.str("num")); put("cmd", "$play/ch/${c.str("id")}")
            put("logo", "${c.str("id")}.png"); put("tv_genre_id", c.str("category"))
            val days = c.str("archive_days").toInt()
            put("enable_tv_archive", if (days > 0) "1" else "0"); put("tv_archive_duration", (days * 24).toString())
        }
        fun programme(s: Show) = buildJsonObject {
            put("id", s.id); put("ch_id", s.channel.str("id")); put("name", s.title); put("descr", s.description)
            put("start_timestamp", (s.start / 1000).toString()); put("stop_timestamp", (s.stop / 1000).toString())
            put("mark_archive", if (archived(s, now)) "1" else "0")
        }
        fun video(m: JsonObject) = buildJsonObject {
            put("id", m.str("id")); put("name", m.str("name")); put("cmd", "$play/vod/${m.str("id")}")
            put("screenshot_uri", "$base/posters/${m.str("id")}.jpg"); put("category_id", m.str("category"))
            put("description", m.str("plot")); put("rating_imdb", m.str("rating")); put("year", m.str("year"))
            put("genres_str", m.str("genre")); put("director", m.str("director")); put("actors", m.str("cast"))
            m["duration_secs"]?.let { put("time", (it.jsonPrimitive.int / 60).toString()) }
        }
        val cat = q["category"]?.takeIf { it != "*" }
        val js: JsonElement = when (q["type"] to q["action"]) {
            "stb" to "get_profile" -> buildJsonObject { put("id", 1); put("mac", mac); put("blocked", "0") }
            "itv" to "get_genres" -> genres("live_categories")
            "vod" to "get_categories" -> genres("vod_categories")
            "series" to "get_categories" -> genres("series_categories")
            "itv" to "get_all_channels" -> buildJsonObject { put("total_items", channels.size); put("data", JsonArray(channels.map(::channel))) }
            "itv" to "get_ordered_list" -> page(channels.filter { q["genre"] in listOf(null, "*", it.str("category")) }.map(::channel))
            "vod" to "get_ordered_list" -> page(movies.filter { cat == null || it.str("category") == cat }.map(::video))
            "series" to "get_ordered_list" -> {
                val s = series.firstOrNull { it.str("id") == q["movie_id"] }
                val season = q["season_id"]?.takeIf { it != "0" }
                when {
                    s == null -> page(series.filter { cat == null || it.str("category") == cat }.map(::video))
                    season == null -> page(s.list("seasons").map {
                        buildJsonObject { put("id", "${s.str("id")}:${it.str("number")}"); put("name", "Saison ${it.str("number")}"); put("season_number", it.str("number")) }
                    })
                    else -> page(s.list("seasons").first { "${s.str("id")}:${it.str("number")}" == season }.list("episodes").mapIndexed { i, e ->
                        buildJsonObject { put("id", e.str("id")); put("name", e.str("title")); put("series_number", i + 1); put("cmd", "$play/vod/${e.str("id")}") }
                    })
                }
            }
            "itv" to "create_link", "vod" to "create_link" -> {
                val what = q["cmd"].orEmpty().substringAfter("$base/stalker/")
                buildJsonObject { put("cmd", "$play/$what.ts?play_token=$token") }
            }
            "tv_archive" to "create_link" -> {
                val id = q["cmd"].orEmpty().substringAfter("/media/").substringBefore(".mpg")
                buildJsonObject { put("cmd", "$play/archive/$id.ts?play_token=$token") }
            }
            "itv" to "get_short_epg" -> JsonArray(listings(q["ch_id"], now).filter { it.stop > now }
                .take(q["size"]?.toIntOrNull() ?: 4).map(::programme))
            "epg" to "get_all_program_for_ch" -> JsonArray(listings(q["ch_id"], now).map(::programme))
            "epg" to "get_simple_data_table" -> page(listings(q["ch_id"], now)
                .filter { DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.systemDefault()).format(Instant.ofEpochMilli(it.start)) == q["date"] }
                .map(::programme))
            else -> JsonPrimitive(false)
        }
        ex.json(buildJsonObject { put("js", js) })
    }

    // ── Streams ─────────────────────────────────────────────────────────────

    private fun stream(ex: HttpExchange, path: String, q: Map<String, String>) {
        val parts = path.trim('/').split('/')
        val id = parts.last().substringBefore('.')
        val known = channels.any { it.str("id") == id } || movies.any { it.str("id") == id } ||
            series.any { s -> s.list("seasons").any { it.list("episodes").any { e -> e.str("id") == id } } } ||
            schedule.any { it.id == id }
        val allowed = when (parts.first()) {
            "live", "movie", "series", "timeshift" -> account(mapOf("username" to parts.getOrElse(1) { "" }, "password" to parts.getOrElse(2) { "" }).mapValues { URLDecoder.decode(it.value, "UTF-8") })
            "stalker" -> synchronized(tokens) { q["play_token"] in tokens }
            "m3u" -> true
            else -> return ex.reply(404, "text/plain", "introuvable")
        }
        when {
            !allowed -> ex.reply(401, "text/plain", "refusé")
            !known -> ex.reply(404, "text/plain", "introuvable")
            else -> ex.reply(200, "video/mp2t", clip)
        }
    }

    // ── DNS-over-HTTPS (RFC 8484) ───────────────────────────────────────────

    private fun doh(ex: HttpExchange, q: Map<String, String>) {
        // A missing or empty dns parameter, or a body too short to hold a question, makes the byte
        // reads below fail, and the handler in init then answers 500. Neither the method nor a
        // POST's Content-Type is checked. A DoH server answers such malformed requests with a 4xx
        // client error.
        val msg = if (ex.requestMethod == "POST") ex.requestBody.readBytes() else Base64.getUrlDecoder().decode(q["dns"].orEmpty())
        // Question: the name's labels from byte 12, then QTYPE and QCLASS.
        var i = 12
        val labels = mutableListOf<String>()
        while (msg[i].toInt() != 0) { val n = msg[i].toInt(); labels += String(msg, i + 1, n); i += n + 1 }
        val qEnd = i + 5
        val type = ((msg[i + 1].toInt() and 0xff) shl 8) or (msg[i + 2].toInt() and 0xff)
        // Names are answered only from the catalogue's dns map, matched after lower-casing, so its
        // keys must be lower case. Nothing is forwarded, unlike a real resolver, which resolves
        // any public name.
        val address = catalogue["dns"]!!.jsonObject[labels.joinToString(".").lowercase()]?.jsonPrimitive?.content
        val answers = if (type == 1 && address != null) 1 else 0
        val out = java.io.ByteArrayOutputStream()
        out.write(msg, 0, 2)
        // Flags 0x81 0x80 set QR, RD and RA with RCODE 0. 0x83 is RCODE 3, NXDOMAIN, given for
        // every query type when the name is unknown. RD is set whatever the query asked, whereas a
        // DNS server copies RD from the query. The counts are fixed at one question, zero or one
        // answer and no authority or additional records, so a query's EDNS OPT record gets none
        // back.
        out.write(byteArrayOf(0x81.toByte(), if (address == null) 0x83.toByte() else 0x80.toByte(), 0, 1, 0, answers.toByte(), 0, 0, 0, 0))
        out.write(msg, 12, qEnd - 12)
        if (answers == 1) {
            // The answer refers to the question name through pointer 0xC00C (offset 12), then
            // gives type A, class IN, a fixed TTL of 60 seconds and a 4-byte data length. A real
            // resolver gives the record's remaining TTL and can return several addresses,
            // including AAAA, where this one returns no answer for any type but A. The catalogue
            // value must be an IPv4 literal for its bytes to match that length.
            out.write(byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4))
            out.write(InetAddress.getByName(address).address)
        }
        ex.reply(200, "application/dns-message", out.toByteArray())
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun HttpExchange.json(body: JsonElement) = reply(200, "application/json", body.toString())
    private fun HttpExchange.reply(code: Int, type: String, body: String) = reply(code, type, body.toByteArray())
    private fun HttpExchange.reply(code: Int, type: String, body: ByteArray) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, body.size.toLong())
        responseBody.write(body)
    }
}

/** `StandIn PORT [DIR]`: serves on 127.0.0.1:PORT until stopped. */
fun main(args: Array<String>) {
    val server = StandIn(args.getOrNull(0)?.toInt() ?: 8080, File(args.getOrNull(1) ?: "stubs")).start()
    println("Stand-in on ${server.base}: Xtream ${server.base}/player_api.php, M3U ${server.base}/playlist.m3u, Stalker ${server.base}/stalker_portal/c/, DoH ${server.base}/dns-query")
}
