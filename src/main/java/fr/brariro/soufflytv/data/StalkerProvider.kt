/*
 * Talks to a Stalker/MAG portal while presenting itself as a MAG250 box, and turns the portal's
 * JSON replies into the app's categories, channels, films, series, EPG and replay entries. Every
 * portal call goes through api. It holds a mutex, logs in on first use (a handshake on each
 * candidate endpoint, then a profile request) and retries once after logging in again when a call
 * fails or comes back empty. Listings are read page by page through loadPaged and kept in
 * per-instance fields and maps, so only a provider instance that is kept alive benefits from them.
 * Playback goes through create_link and falls back to the item's raw command; extractStreamUrl
 * pulls the URL out of either, and stalkerEndpoints supplies the endpoints tried at login.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Season
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.SeriesInfo
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.formatZoned
import fr.brariro.soufflytv.platform.nowMillis

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Url
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Source Stalker / MAG.
 *
 * Flux : handshake (token Bearer) → profil STB → requêtes `get_genres`,
 * `get_ordered_list`, `create_link`. Pour la lecture, `create_link` est tenté
 * d'abord, puis on retombe sur la commande brute de la chaîne.
 */
class StalkerProvider(private val source: Source.Stalker, private val http: HttpClient) : IptvProvider {

    /**
     * The three sections offered; categories and channels each handle all three.
     */
    override val sections = listOf(Section.LIVE, Section.MOVIES, Section.SERIES)

    /**
     * Normalised once at construction and sent, URL-encoded, in the Cookie header of every
     * request.
     */
    private val mac = normalizeMac(source.mac)

    /**
     * Set together by authenticate and cleared together when it fails; api treats either one being
     * null as not logged in.
     */
    private var endpoint: String? = null
    private var token: String? = null
    /**
     * Makes api calls run one at a time, so concurrent requests never start two logins or read an
     * endpoint/token pair that is half updated.
     */
    private val mutex = Mutex()

    /**
     * Lazily filled results: null until first loaded, then kept for the life of the instance
     * because nothing resets them.
     */
    private var genres: List<Category>? = null
    private var vodCategories: List<Category>? = null
    private var seriesCategories: List<Category>? = null
    /**
     * Null until the series categories have been requested. True when type=series get_categories
     * returned at least one category. This decides whether series lists query type=series or keep
     * the VOD items that are flagged as series.
     */
    private var seriesModule: Boolean? = null
    private var allChannels: List<Channel>? = null
    /**
     * Keyed by the requested category id, with "*" meaning all categories.
     */
    private val vodCache = HashMap<String, List<Channel>>()
    private val seriesCache = HashMap<String, List<Channel>>()

    private val referer: String = normalizeUrl(source.portal).let { if (it.endsWith("/")) it else "$it/" }

    /** En-têtes imitant un boîtier MAG250, avec le token Bearer si demandé. */
    private fun headers(withAuth: Boolean): Map<String, String> = buildMap {
        // Fixed box identity; resolve and resolveReplay send the same User-Agent string in the
        // StreamRequest headers.
        put(
            "User-Agent",
            "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3",
        )
        put("X-User-Agent", "Model: MAG250; Link: WiFi")
        put("Cookie", "mac=${mac.encodeURLParameter()}; stb_lang=fr; timezone=${"Europe/Paris".encodeURLParameter()}")
        put("Referer", referer)
        if (withAuth) {
            // No Authorization header is added while token is still null, as during the handshake.
            token?.let { put("Authorization", "Bearer $it") }
        }
    }

    /**
     * Sends one GET with the query parameters and box headers. A non-2xx status becomes an
     * IptvException carrying the code; authenticate, api and resolve each act on that type.
     */
    private suspend fun rawGet(url: String, params: List<Pair<String, String>>, withAuth: Boolean): JsonElement? {
        val response = http.get(url) {
            params.forEach { (k, v) -> parameter(k, v) }
            for ((k, v) in this@StalkerProvider.headers(withAuth)) header(k, v)
        }
        if (!response.status.isSuccess()) throw IptvException("Portail : erreur HTTP ${response.status.value}")
        // The body text is passed to parseJsonOrNull; callers then unwrap the js envelope.
        return parseJsonOrNull(response.bodyAsText())
    }

    /** Déballe l'enveloppe `{ js: ... }` des réponses du portail. */
    private fun js(element: JsonElement?): JsonElement? = (element as? JsonObject)?.get("js")

    /**
     * Reads a key that portals send either as a JSON array or as a comma-separated string. For
     * example "1, 2,x" gives [1, 2] and ["3", " 4"] gives [3, 4]; a missing key, JSON null or an
     * object gives an empty list.
     */
    private fun JsonObject.intList(key: String): List<Int> = when (val value = this[key]) {
        is JsonArray -> value.mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.toIntOrNull() }
        is JsonNull -> emptyList()
        is JsonPrimitive -> value.content.split(',').mapNotNull { it.trim().toIntOrNull() }
        else -> emptyList()
    }

    /**
     * Tries the stalkerEndpoints candidates in order. The first whose handshake returns a token
     * becomes endpoint, and its profile is then loaded with that token. A candidate that answers
     * without a token is skipped and no error is recorded. When no candidate succeeds, both fields
     * are cleared and a single IptvException is thrown.
     */
    private suspend fun authenticate() {
        var lastError: Throwable? = null
        // On tente chaque point d'accès candidat en conservant la dernière erreur
        // pour produire un message exploitable quand aucun ne répond.
        for (candidate in stalkerEndpoints(source.portal)) {
            try {
                // Cleared before each handshake so that the IptvException branch below can tell a
                // failure before the token (try the next candidate) from one after it (give up).
                token = null
                val result = rawGet(
                    candidate,
                    listOf(
                        "type" to "stb",
                        "action" to "handshake",
                        "token" to "",
                        "prehash" to "0",
                        "JsHttpRequest" to "1-xml",
                    ),
                    withAuth = false,
                )
                // A reply without a js object or without a token moves on to the next candidate.
                val newToken = (js(result) as? JsonObject)?.s("token") ?: continue
                endpoint = candidate
                token = newToken
                // loadProfile may replace the token, and it throws when the MAC is blocked. That
                // exception reaches the catch with the token set, so it ends the whole login.
                loadProfile(candidate)
                return
            } catch (e: CancellationException) {
                // Cancellation must propagate instead of being treated as a failed candidate.
                throw e
            } catch (e: IptvException) {
                // Une erreur survenue après obtention du token (profil refusé,
                // MAC bloquée) est définitive.
                if (token != null) { endpoint = null; token = null; throw e }
                // An IptvException raised before a token was obtained, such as an HTTP error
                // status, is only remembered, and the loop continues.
                lastError = e
            } catch (t: Throwable) {
                // Other failures are remembered even after the token was set. A network error
                // during the profile request therefore moves on to the next candidate, which
                // clears the token first.
                lastError = t
            }
        }
        endpoint = null
        token = null
        // The suffix is empty when no candidate threw, e.g. when every handshake answered without
        // a token.
        val suffix = lastError?.let { " (${it.toUserMessage()})" }.orEmpty()
        throw IptvException("Portail injoignable ou adresse MAC refusée$suffix")
    }

    /**
     * Must run after the handshake has set the token, because the request is sent with
     * withAuth=true. Identifiers the source lacks are sent as empty strings, and a token in the
     * reply replaces the current one.
     */
    private suspend fun loadProfile(url: String) {
        val result = rawGet(
            url,
            listOf(
                "type" to "stb",
                "action" to "get_profile",
                "hd" to "1",
                "ver" to "ImageDescription: 0.2.18-r23-250; PORTAL version: 5.6.2; API Version: JS API version: 343; STB API version: 146; Player Engine version: 0x58c",
                "num_banks" to "2",
                "sn" to source.serialNumber.orEmpty(),
                "stb_type" to "MAG250",
                "client_type" to "STB",
                "image_version" to "218",
                "video_out" to "hdmi",
                "device_id" to source.deviceId.orEmpty(),
                "device_id2" to source.deviceId2.orEmpty(),
                "signature" to source.signature.orEmpty(),
                "auth_second_step" to "1",
                "hw_version" to "1.7-BD-00",
                "not_valid_token" to "0",
                "api_signature" to "262",
                "prehash" to "",
                "JsHttpRequest" to "1-xml",
            ),
            withAuth = true,
        )
        (js(result) as? JsonObject)?.s("token")?.let { token = it }
        // Raised while the token is set, so authenticate clears the login and rethrows instead of
        // trying another endpoint.
        if ((js(result) as? JsonObject)?.s("blocked") == "1") {
            throw IptvException("Adresse MAC bloquée par le portail")
        }
    }

    /** Requête API avec ré-authentification si la réponse est vide ou en erreur. */
    private suspend fun api(params: List<Pair<String, String>>): JsonElement? = mutex.withLock {
        // Logs in lazily on the first call, or again after a failed login left endpoint or token
        // null.
        if (token == null || endpoint == null) authenticate()
        // Every API call carries JsHttpRequest as its last parameter.
        val query = params + ("JsHttpRequest" to "1-xml")
        // An error on the first attempt is swallowed so that it can lead to one fresh login and a
        // retry.
        val result = try {
            js(rawGet(endpoint!!, query, withAuth = true))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            null
        }
        // A missing or null js payload gets the same treatment as an error. The retry runs after a
        // new authenticate, and any failure from it propagates.
        if (result == null || result is JsonNull) {
            authenticate()
            // endpoint is non-null here because authenticate either set it or threw.
            js(rawGet(endpoint!!, query, withAuth = true))
        } else result
    }

    /**
     * Same as api, but any failure other than cancellation, including one from the retry, becomes
     * null, for optional calls whose absence is tolerated.
     */
    private suspend fun apiOrNull(params: List<Pair<String, String>>): JsonElement? = try {
        api(params)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        null
    }

    /**
     * Les logos Stalker peuvent être relatifs au portail. On conserve les URLs
     * absolues telles quelles, et on résout les autres depuis le point d'accès
     * authentifié.
     */
    private fun logoUrl(raw: String?): String? {
        // A relative logo resolves to null until a login has set endpoint.
        if (raw.isNullOrBlank()) return null
        if (raw.startsWith("http", ignoreCase = true)) return raw
        val base = endpoint?.substringBefore("/server/load.php")?.substringBeforeLast("/portal.php") ?: return null
        return "$base/misc/logos/320/${raw.trimStart('/')}"
    }

    /**
     * Entries without an id are dropped. The name falls back from title to name to "Catégorie
     * <id>".
     */
    private fun JsonElement?.toCategories(): List<Category> = asObjects().mapNotNull { obj ->
        val id = obj.s("id") ?: return@mapNotNull null
        // "*" is dropped here because this class itself uses it as the all-categories value in
        // listings.
        if (id == "*") return@mapNotNull null
        val name = obj.s("title")
            ?: obj.s("name")
            ?: "Catégorie $id"
        Category(id, name)
    }

    /**
     * Each section is fetched once and cached. LIVE and MOVIES use api, so their errors propagate.
     * SERIES uses apiOrNull, so a portal without a series module gives an empty list and falls
     * back to the film categories.
     */
    override suspend fun categories(section: Section): List<Category> = when (section) {
        Section.LIVE -> genres ?: api(listOf("type" to "itv", "action" to "get_genres")).toCategories().also { genres = it }
        Section.MOVIES -> vodCategories ?: api(listOf("type" to "vod", "action" to "get_categories")).toCategories().also { vodCategories = it }
        Section.SERIES -> seriesCategories ?: run {
            // Sans module séries sur le portail, on expose les catégories VOD ;
            // les contenus marqués `is_series` y sont alors listés en Séries.
            val series = apiOrNull(listOf("type" to "series", "action" to "get_categories")).toCategories()
            // Read later by loadSeriesList to choose the listing type.
            seriesModule = series.isNotEmpty()
            (if (series.isEmpty()) categories(Section.MOVIES) else series).also { seriesCategories = it }
        }
    }

    override suspend fun channels(section: Section, categoryId: String?): List<Channel> = when (section) {
        Section.LIVE -> {
            // The live list is loaded in full once and filtered in memory; a null category returns
            // every channel.
            val all = loadAllChannels()
            if (categoryId == null) all else all.filter { it.categoryId == categoryId }
        }
        // A null category becomes "*", which is also the cache key.
        Section.MOVIES -> loadVod(categoryId ?: "*")
        Section.SERIES -> loadSeriesList(categoryId ?: "*")
    }

    /**
     * Tries get_all_channels first, whose channels sit under data. When that yields none, it pages
     * through get_ordered_list over all genres, up to 300 pages. Entries without an id or cmd are
     * dropped.
     */
    private suspend fun loadAllChannels(): List<Channel> = allChannels ?: run {
        val fast = (api(listOf("type" to "itv", "action" to "get_all_channels")) as? JsonObject)
            ?.get("data")
            .asObjects()
            .mapNotNull { it.toChannel() }
        val loaded = if (fast.isNotEmpty()) fast else loadPaged(maxPages = 300, params = { page ->
            listOf(
                "type" to "itv",
                "action" to "get_ordered_list",
                "genre" to "*",
                "force_ch_link_check" to "",
                "fav" to "0",
                "sortby" to "number",
                "hd" to "0",
                "p" to page.toString(),
            )
        }).mapNotNull { it.toChannel() }
        // An empty result is cached too, so it is not requested again.
        loaded.also { allChannels = it }
    }

    /**
     * The "stk-" prefix keeps live ids apart from the "stk-vod-", "stk-ser-" and "stk-vser-"
     * items. The raw portal id becomes epgId for the EPG and replay calls, and cmd becomes the
     * stream passed to create_link.
     */
    private fun JsonObject.toChannel(): Channel? {
        val sid = s("id") ?: return null
        val cmd = s("cmd") ?: return null
        return Channel(
            id = "stk-$sid",
            name = s("name") ?: "Chaîne $sid",
            logo = logoUrl(s("logo")),
            categoryId = s("tv_genre_id"),
            stream = cmd,
            number = s("number")?.toIntOrNull(),
            type = ItemType.LIVE,
            epgId = sid,
            archiveDays = stalkerArchiveDays(),
        )
    }

    /**
     * Profondeur du replay annoncée pour une chaîne Stalker (`tv_archive` à 0/1,
     * `tv_archive_duration` en heures, arrondie au jour supérieur). Sans durée
     * annoncée, on retient 3 jours.
     */
    private fun JsonObject.stalkerArchiveDays(): Int {
        // Either flag is enough to enable replay.
        val enabled = s("enable_tv_archive") == "1" || s("tv_archive") == "1"
        if (!enabled) return 0
        val declaredHours = s("tv_archive_duration")?.toIntOrNull() ?: 0
        // Hours round up to days and are clamped to 1..30: 72 h gives (72+23)/24 = 3, 1 h gives 1,
        // 1000 h gives 42 and then 30. A missing or non-positive duration gives 3.
        return if (declaredHours <= 0) 3 else ((declaredHours + 23) / 24).coerceIn(1, 30)
    }

    /**
     * Reads at most 40 pages for "*" and 150 for a single category. Items flagged as series become
     * "stk-vser-" series entries even inside the film list.
     */
    private suspend fun loadVod(category: String): List<Channel> = vodCache[category] ?: run {
        val items = loadPaged(maxPages = if (category == "*") 40 else 150, params = { page ->
            listOf(
                "type" to "vod",
                "action" to "get_ordered_list",
                "category" to category,
                "fav" to "0",
                "sortby" to "added",
                "hd" to "0",
                "p" to page.toString(),
            )
        })
        items.mapNotNull { obj ->
            if (obj.isSeriesItem()) obj.seriesChannel(isModule = false)
            else {
                val sid = obj.s("id") ?: return@mapNotNull null
                val cmd = obj.s("cmd") ?: return@mapNotNull null
                // category_id falls back to the requested category.
                val channel = Channel(
                    id = "stk-vod-$sid",
                    name = obj.s("name") ?: "Film $sid",
                    logo = logoUrl(obj.s("screenshot_uri")),
                    categoryId = obj.s("category_id") ?: category,
                    stream = cmd,
                    type = ItemType.MOVIE,
                    plot = obj.s("description"),
                    rating = obj.s("rating_imdb"),
                )
                // Les métadonnées de la liste servent directement de fiche film.
                movieInfos[channel.id] = MovieInfo(
                    channel.name,
                    channel.plot,
                    channel.logo,
                    meta = movieMetaLine(obj.s("year"), obj.s("genres_str"), obj.s("time")?.toIntOrNull(), obj.s("rating_imdb")),
                    director = obj.s("director")?.takeIf { it.isNotBlank() },
                    cast = obj.s("actors")?.takeIf { it.isNotBlank() },
                )
                // Filled into movieInfos as a side effect, so movieInfo only returns full details
                // for films already listed here.
                channel
            }
        }.also { vodCache[category] = it }
    }

    private val movieInfos = HashMap<String, MovieInfo>()

    override suspend fun movieInfo(movie: Channel): MovieInfo =
        movieInfos[movie.id] ?: MovieInfo(movie.name, movie.plot, movie.logo)

    /**
     * True for is_series "1" or "true", or for a non-empty series list such as "1,2,3".
     */
    private fun JsonObject.isSeriesItem(): Boolean =
        s("is_series") == "1" || s("is_series") == "true" || intList("series").isNotEmpty()

    /**
     * Two id schemes that seriesInfo and loadSeasons rely on. Module series get "stk-ser-<id>"
     * with the portal id as stream. VOD series get "stk-vser-<id>" with the item's cmd (or its id)
     * as stream, and their episode numbers joined into epgId, e.g. [1, 2, 3] gives "1,2,3", or
     * null when the list is empty.
     */
    private fun JsonObject.seriesChannel(isModule: Boolean): Channel? {
        val sid = s("id") ?: return null
        val name = s("name") ?: "Série $sid"
        val logo = logoUrl(s("screenshot_uri"))
        val categoryId = s("category_id")
        return if (isModule) {
            Channel(
                id = "stk-ser-$sid",
                name = name,
                logo = logo,
                categoryId = categoryId,
                stream = sid,
                type = ItemType.SERIES,
                plot = s("description"),
            )
        } else {
            val vodCmd = s("cmd") ?: sid
            val episodeIds = intList("series").joinToString(",").takeIf { it.isNotEmpty() }
            Channel(
                id = "stk-vser-$sid",
                name = name,
                logo = logo,
                categoryId = categoryId,
                stream = vodCmd,
                type = ItemType.SERIES,
                epgId = episodeIds,
                plot = s("description"),
            )
        }
    }

    /**
     * If categories were never requested, it requests them first to detect the series module. In
     * module mode every row becomes a series; otherwise only VOD rows flagged as series are kept.
     */
    private suspend fun loadSeriesList(category: String): List<Channel> = seriesCache[category] ?: run {
        // S'appuie sur le module détecté à la demande des catégories.
        val useSeries = seriesModule ?: run { categories(Section.SERIES); seriesModule == true }
        // Same page caps as loadVod.
        val maxPages = if (category == "*") 40 else 150
        val items = loadPaged(maxPages = maxPages, params = { page ->
            listOf(
                "type" to (if (useSeries) "series" else "vod"),
                "action" to "get_ordered_list",
                "category" to category,
                "fav" to "0",
                "sortby" to "added",
                "hd" to "0",
                "p" to page.toString(),
            )
        })
        items.mapNotNull { obj ->
            when {
                useSeries -> obj.seriesChannel(isModule = true)
                obj.isSeriesItem() -> obj.seriesChannel(isModule = false)
                else -> null
            }
        }.also { seriesCache[category] = it }
    }

    /**
     * Keyed by series channel id; only non-empty results are stored.
     */
    private val seriesInfoCache = HashMap<String, SeriesInfo>()

    override suspend fun seriesInfo(series: Channel): SeriesInfo {
        // Cache : un second affichage de la même série ne refait pas le parcours
        // des pages `get_ordered_list`.
        seriesInfoCache[series.id]?.let { return it }
        // Parses the episode numbers stored by seriesChannel back out of epgId, e.g. "1,2,3" gives
        // [1, 2, 3].
        val total = series.epgId?.split(',')?.mapNotNull { it.trim().toIntOrNull() }.orEmpty()
        // A VOD series with numbers becomes a single season 1. Each episode plays the series
        // command, and its number goes into create_link's series parameter.
        val seasons = if (series.id.startsWith("stk-vser-") && total.isNotEmpty()) {
            // Série VOD : les numéros d'épisodes sont portés par la chaîne et
            // partagent la commande vidéo de la série.
            listOf(
                Season(
                    number = 1,
                    episodes = total.map { ep -> episodeChannel(series, season = 1, number = ep, title = "Épisode $ep", cmd = series.stream, seriesParam = ep.toString(), logo = null) },
                )
            )
        } else {
            loadSeasons(series)
        }
        // Ne pas mettre en cache une série vide : sinon tous les affichages
        // ultérieurs échoueraient instantanément sur le cache.
        if (seasons.isEmpty()) throw IptvException("Aucun épisode disponible pour cette série")
        // e.g. two seasons of 10 and 8 episodes give "2 saison(s) · 18 épisode(s)".
        val episodes = seasons.sumOf { it.episodes.size }
        val info = SeriesInfo(
            name = series.name,
            plot = series.plot,
            cover = series.logo,
            meta = "${seasons.size} saison(s) · $episodes épisode(s)",
            seasons = seasons,
        )
        seriesInfoCache[series.id] = info
        return info
    }

    private suspend fun loadSeasons(series: Channel): List<Season> {
        // Recovers the portal id, e.g. "stk-ser-42" gives "42".
        val movieId = series.id.removePrefix("stk-ser-").removePrefix("stk-vser-")
        val listType = if (series.id.startsWith("stk-ser-")) "series" else "vod"
        // The first pass, with season_id 0, lists the season rows of the item.
        val seasonRows = loadPaged(maxPages = 20, params = { page ->
            listOf(
                "type" to listType,
                "action" to "get_ordered_list",
                "movie_id" to movieId,
                "season_id" to "0",
                "episode_id" to "0",
                "p" to page.toString(),
            )
        })
        val seasons = mutableListOf<Season>()
        // The season number comes from season_number, else the first digits in the name ("Saison
        // 3" gives 3), else the 1-based row position.
        seasonRows.forEachIndexed { index, row ->
            val seasonNum = row.s("season_number")?.toIntOrNull()
                ?: Regex("\\d+").find(row.s("name").orEmpty())?.value?.toIntOrNull()
                ?: (index + 1)
            val seasonCmd = row.s("cmd")
            val inlineSeries = row.intList("series")
            val episodes = if (inlineSeries.isNotEmpty() && seasonCmd != null) {
                // La ligne de saison fournit directement la commande de la vidéo
                // et la liste des épisodes : pas besoin de les redemander.
                inlineSeries.map { ep ->
                    episodeChannel(series, season = seasonNum, number = ep, title = "Épisode $ep", cmd = seasonCmd, seriesParam = ep.toString(), logo = null)
                }
            } else {
                // A row that has neither inline episodes with a cmd nor an id is skipped.
                val seasonId = row.s("id") ?: return@forEachIndexed
                // The second pass lists one season's episodes, up to 20 pages.
                val epRows = loadPaged(maxPages = 20, params = { page ->
                    listOf(
                        "type" to listType,
                        "action" to "get_ordered_list",
                        "movie_id" to movieId,
                        "season_id" to seasonId,
                        "episode_id" to "0",
                        "p" to page.toString(),
                    )
                })
                // Episodes without a cmd are dropped. The number comes from series_number, else
                // the first series entry, else the 1-based position; only the series entry is
                // passed on as the series parameter.
                epRows.mapIndexedNotNull { epIndex, ep ->
                    val cmd = ep.s("cmd") ?: return@mapIndexedNotNull null
                    val seriesNumber = ep.intList("series").firstOrNull()
                    val epNum = ep.s("series_number")?.toIntOrNull()
                        ?: seriesNumber
                        ?: (epIndex + 1)
                    episodeChannel(series, season = seasonNum, number = epNum, title = ep.s("name") ?: "Épisode $epNum", cmd = cmd, seriesParam = seriesNumber?.toString(), logo = logoUrl(ep.s("screenshot_uri")))
                }
            }
            // Seasons without episodes are left out, and episodes are ordered by number.
            if (episodes.isNotEmpty()) seasons.add(Season(seasonNum, episodes.sortedBy { it.number }))
        }
        return seasons.sortedBy { it.number }
    }

    /**
     * Builds ids such as "stk-ser-42-s2-e5". epgId carries the series parameter that resolve
     * sends, and the logo falls back to the series cover.
     */
    private fun episodeChannel(series: Channel, season: Int, number: Int, title: String, cmd: String, seriesParam: String?, logo: String?) = Channel(
        id = "${series.id}-s$season-e$number",
        name = title,
        logo = logo ?: series.logo,
        stream = cmd,
        type = ItemType.EPISODE,
        number = number,
        epgId = seriesParam,
        plot = series.plot,
    )

    /**
     * Starts at page 1 and stops at maxPages, at a null or non-object reply, at empty data, when
     * total_items is missing (so only one page is read), or once the count reaches total_items.
     * With total_items 35 and 14 per page, it reads 14, 28, then 42 and stops. A failure from api
     * propagates, and the rows already read are lost.
     */
    private suspend fun loadPaged(maxPages: Int, params: (Int) -> List<Pair<String, String>>): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        var page = 1
        while (page <= maxPages) {
            val result = api(params(page)) ?: break
            val obj = result as? JsonObject ?: break
            val data = obj["data"].asObjects()
            if (data.isEmpty()) break
            out.addAll(data)
            // `total_items` indique le total disponible : on s'arrête une fois ce
            // total atteint, ou à la première page vide.
            val total = obj.s("total_items")?.toIntOrNull() ?: break
            if (out.size >= total) break
            page++
        }
        return out
    }

    override suspend fun resolve(channel: Channel): StreamRequest {
        // On passe par `create_link` ; si la requête échoue (hors IptvException)
        // ou ne renvoie pas de `cmd`, on retombe sur la commande brute de la chaîne.
        val createLinkCmd = try {
            // Episodes send their series parameter, other items an empty one. Only LIVE uses type
            // itv; films and episodes use vod.
            val series = if (channel.type == ItemType.EPISODE) channel.epgId.orEmpty() else ""
            (api(
                listOf(
                    "type" to if (channel.type == ItemType.LIVE) "itv" else "vod",
                    "action" to "create_link",
                    "cmd" to channel.stream,
                    "series" to series,
                    "forced_storage" to "undefined",
                    "disable_ad" to "0",
                    "download" to "0",
                ),
            ) as? JsonObject)?.s("cmd")
        } catch (e: CancellationException) {
            throw e
        } catch (e: IptvException) {
            // Portal and login errors are reported as they are instead of falling back to the raw
            // command.
            throw e
        } catch (t: Throwable) {
            // Any other failure falls back to the channel's own command.
            null
        }
        val url = extractStreamUrl(createLinkCmd ?: channel.stream)
            ?: throw IptvException("Le portail n'a pas fourni de lien de lecture")
        // Un lien pointant vers localhost est inutilisable : on échoue proprement.
        if (url.contains("://localhost")) throw IptvException("Le portail n'a pas fourni de lien de lecture valide")
        return StreamRequest(
            url,
            channel.name,
            mapOf("User-Agent" to "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"),
        )
    }

    /**
     * Both caches are keyed by the channel's epgId and hold the fetch time with the result;
     * entries are served for 10 minutes (600000 ms).
     */
    private val epgCache = HashMap<String, Pair<Long, List<Programme>>>()
    private val replayCache = HashMap<String, Pair<Long, List<Programme>>>() // epgId → (timestamp, émissions)

    override suspend fun replayProgrammes(channel: Channel): List<Programme> {
        // Channels without announced replay depth or without a portal id have nothing to list.
        if (channel.archiveDays <= 0) return emptyList()
        val epgId = channel.epgId ?: return emptyList()
        replayCache[epgId]?.let { if (nowMillis() - it.first < 600_000L) return it.second }
        val now = nowMillis()
        // Chemin rapide : `get_all_program_for_ch` en une seule requête.
        val allResponse = apiOrNull(listOf("type" to "epg", "action" to "get_all_program_for_ch", "ch_id" to epgId))
        // Fast path: one request for the whole channel, filtered to the replayable programmes.
        var programmes = allResponse.replayProgrammesItems().parseReplayProgrammes(channel, now)
        if (programmes.isEmpty()) {
            // Repli au jour le jour via `get_simple_data_table`, paginé.
            val days = minOf(channel.archiveDays, 7)
            // Fallback: up to 7 days back from now, day by day, and up to 10 pages per day.
            val collected = mutableListOf<Programme>()
            for (dayOffset in 0 until days) {
                // dayOffset 0 is today and 2 is two days earlier, formatted by formatZoned with a
                // null zone.
                val date = (now - dayOffset * 24 * 3600L * 1000L).formatZoned(null, "yyyy-MM-dd")
                for (page in 1..10) { // au plus 10 pages par jour
                    val response = apiOrNull(
                        listOf(
                            "type" to "epg",
                            "action" to "get_simple_data_table",
                            "ch_id" to epgId,
                            "date" to date,
                            "p" to page.toString(),
                        ),
                    )
                    val items = response.replayProgrammesItems()
                    if (items.isEmpty()) break
                    collected += items.parseReplayProgrammes(channel, now)
                    val obj = response as? JsonObject
                    val total = obj?.s("total_items")?.toIntOrNull()
                    val perPage = obj?.s("max_page_items")?.toIntOrNull()
                    // Stops when the counts are missing or the pages read cover the total. With
                    // total 25 and 10 per page, page 3 stops (30 ≥ 25).
                    if (total == null || perPage == null || perPage * page >= total) break
                }
            }
            programmes = collected
        }
        // Programmes without an id are removed. For equal start times the first one is kept, which
        // also merges overlapping days.
        val sorted = programmes
            .filter { it.id != null }
            .distinctBy { it.start }
            .sortedBy { it.start }
        // An empty result is cached too, for the same 10 minutes.
        replayCache[epgId] = now to sorted
        return sorted
    }

    private fun List<JsonObject>.parseReplayProgrammes(channel: Channel, now: Long): List<Programme> =
        mapNotNull { item ->
            val startTimestampText = item.s("start_timestamp") ?: return@mapNotNull null
            // Seconds become milliseconds plus the EPG offset, e.g. 120 gives 120000 + offsetMs. A
            // missing stop gives a one-hour programme.
            val start = (startTimestampText.toLongOrNull() ?: return@mapNotNull null) * 1000 + EpgPrefs.offsetMs
            val stopTimestamp = item.s("stop_timestamp")?.toLongOrNull()
            val endMillis = stopTimestamp?.let { it * 1000 + EpgPrefs.offsetMs } ?: (start + HOUR_MS)
            val title = item.s("name") ?: return@mapNotNull null
            // `mark_archive` indique si le programme est archivé ; s'il manque,
            // seule la fenêtre de replay de la chaîne décide.
            val mark = item.s("mark_archive")
            val programme = Programme(
                start = start,
                stop = endMillis,
                title = title,
                description = item.s("descr"),
                id = item.s("id"),
            )
            // Kept only when mark_archive is absent or "1" and isReplayable accepts it for this
            // channel at now.
            if ((mark == null || mark == "1") && isReplayable(channel, programme, now)) programme else null
        }

    /**
     * Accepts either an object with a data array or a bare array.
     */
    private fun JsonElement?.replayProgrammesItems(): List<JsonObject> =
        (this as? JsonObject)?.get("data")?.asObjects() ?: asObjects()

    override suspend fun resolveReplay(replay: Channel): StreamRequest {
        // e.g. replayId "123" is sent as the command "auto /media/123.mpg".
        val replayId = replay.replayId ?: throw IptvException("Le portail n'a pas donné d'identifiant pour cette émission")
        // L'identifiant de replay est inséré dans une commande `auto /media/<id>.mpg`
        // que le portail transforme en lien via `create_link` (type `tv_archive`).
        val result = api(
            listOf(
                "type" to "tv_archive",
                "action" to "create_link",
                "cmd" to "auto /media/$replayId.mpg",
                "series" to "",
                "forced_storage" to "",
                "disable_ad" to "0",
                "download" to "0",
            ),
        )
        val cmd = (result as? JsonObject)?.s("cmd")
        // Errors from api propagate; a reply without a URL in its cmd becomes an IptvException.
        val url = cmd?.let { extractStreamUrl(it) }
            ?: throw IptvException("Le portail n'a pas fourni de lien de replay")
        return StreamRequest(
            url,
            replay.name,
            mapOf("User-Agent" to "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3"),
        )
    }

    override suspend fun epg(channel: Channel): List<Programme> {
        // Only live channels have a short EPG here.
        if (channel.type != ItemType.LIVE) return emptyList()
        val ch = channel.epgId ?: return emptyList()
        epgCache[ch]?.let { if (nowMillis() - it.first < 600_000L) return it.second }
        val result = try {
            api(listOf("type" to "itv", "action" to "get_short_epg", "ch_id" to ch, "size" to "8"))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // A failure returns empty without caching, so the next call tries again.
            return emptyList()
        }
        // Same two reply shapes as replayProgrammesItems: an object with data, or a bare array.
        val items = (result as? JsonObject)?.get("data")?.asObjects() ?: result.asObjects()
        val programmes = items.mapNotNull { item ->
            val start = (item.s("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null) * 1000 + EpgPrefs.offsetMs
            val endTs = item.s("stop_timestamp")?.toLongOrNull()
            val end = endTs?.let { it * 1000 + EpgPrefs.offsetMs } ?: (start + HOUR_MS)
            val title = item.s("name") ?: return@mapNotNull null
            Programme(start, end, title, item.s("descr"))
        }.sortedBy { it.start }
        // Cached even when empty, for 10 minutes.
        epgCache[ch] = nowMillis() to programmes
        return programmes
    }
}

/**
 * Extrait l'URL de flux d'une commande Stalker : le dernier élément qui ressemble à une URL.
 */
fun extractStreamUrl(cmd: String): String? {
    // Splits on spaces and tabs only; empty tokens fail the scheme test.
    val tokens = cmd.trim().split(*charArrayOf(' ', '\t'))
    return tokens.lastOrNull {
        val t = it.lowercase()
        t.startsWith("http://") || t.startsWith("https://") ||
            t.startsWith("rtmp://") || t.startsWith("rtsp://") || t.startsWith("udp://")
    }
}

/**
 * Probable Stalker endpoints for a given portal URL.
 */
fun stalkerEndpoints(portal: String): List<String> {
    // The query string is dropped, and a path already ending in ".php" is the only candidate.
    val input = normalizeUrl(portal).substringBefore('?')
    if (input.endsWith(".php")) return listOf(input)

    // An input that cannot be parsed is tried as it is.
    val url = runCatching { Url(input) }.getOrNull() ?: return listOf(input)
    val origin = originOf(url)
    val path = url.encodedPath.trimEnd(*charArrayOf('/'))

    val result = linkedSetOf<String>()
    if (path.endsWith("/c")) {
        val base = path.removeSuffix("/c")
        result += "$origin$base/server/load.php"
        result += "$origin$base/portal.php"
    } else if (path.isNotEmpty()) {
        result += "$origin$path/server/load.php"
        result += "$origin$path/portal.php"
    }
    // The linked set keeps insertion order and drops duplicates, so the stalker_portal load.php
    // from the example above is listed once.
    result += "$origin/stalker_portal/server/load.php"
    result += "$origin/portal.php"
    result += "$origin/server/load.php"
    return result.toList()
}
