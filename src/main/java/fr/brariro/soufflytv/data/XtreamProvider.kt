package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.SeriesInfo
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.streamText
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Client de l'API **Xtream Codes**.
 * Le catalogue vient de `player_api.php` ; les flux vidéo sont servis sous
 * des URL prévisibles. L'EPG vient de l'XMLTV complet du serveur, avec repli
 * sur `get_short_epg` (titres en base64).
 */
class XtreamProvider(
    private val source: Source.Xtream,
    private val http: HttpClient,
) : IptvProvider {

    // Format de flux en direct autorisé par le compte, fixé à la connexion
    // (null tant qu'elle n'a pas eu lieu).
    private var liveExt: String? = null

    // Fuseau du serveur (`server_info.timezone`), utilisé pour bâtir les URL de replay.
    private var serverZone: String? = null

    // XMLTV complet du serveur, par id de chaîne. Null tant qu'il n'est pas chargé.
    private var xmltv: Map<String, List<Programme>>? = null
    /**
     * Time the in-memory guide was built or loaded; preloadEpg may back-date it to delay a retry.
     */
    private var xmltvSavedAt: Long = 0
    /**
     * Serialises loadCachedEpg and preloadEpg so they never write xmltv at the same time.
     */
    private val xmltvMutex = Mutex()

    override val sections: List<Section> = listOf(Section.LIVE, Section.MOVIES, Section.SERIES)

    // Le serveur fourni par l'utilisateur peut arriver sous forme d'URL « get.php »
    // complète : on retire le chemin générique et le query pour que chaque endpoint
    // (player_api.php, /live/...) parte bien de la même racine.
    private val base: String = normalizeUrl(source.server)
        .substringBefore('?')
        .removeSuffix("/")
        .removeSuffix("/player_api.php")
        .removeSuffix("/get.php")
        .removeSuffix("/")

    // Les identifiants apparaissent dans le chemin des flux (`/live/user/pass/1.ts`) :
    // on les encode pour tolérer les mots de passe contenant `/`, `@`, etc.
    private val userPath = source.username.encodeURLParameter()
    private val passPath = source.password.encodeURLParameter()

    /**
     * These caches have no expiry; only the EPG and replay entries carry a timestamp.
     */
    private val categoryCache = HashMap<Section, List<Category>>()
    private val channelCache = HashMap<Pair<Section, String?>, List<Channel>>()
    private val seriesCache = HashMap<String, SeriesInfo>() // par id de série
    private val epgCache = HashMap<String, Pair<Long, List<Programme>>>() // epgId → (heure, progs)
    private val movieCache = HashMap<String, MovieInfo>() // fiches des films (get_vod_info), par id de chaîne
    private val replayCache = HashMap<String, Pair<Long, List<Programme>>>() // replay : epgId → (heure, archives), 10 min
    private val listLock = Mutex() // sérialise le téléchargement des listes de flux

    // ── Ressources (posters / backdrops) ───────────────────────

    /** Normalise une ressource Xtream en URL absolue. Certains comptes renvoient le
     *  poster nu (chemin TMDb « /t/p/… », ou « /poster.jpg » relatif au serveur),
     *  d'autres une URL absolue. Rend null si rien d'exploitable. */
    private fun imageUrl(raw: String?): String? {
        // Servers may send JSON-escaped slashes and the literal text "null"; both are normalised
        // here so that "null" counts as no image.
        val s = raw?.trim()?.replace("\\/", "/")?.takeIf { it.isNotEmpty() && it != "null" }
            ?: return null
        return when {
            s.startsWith("http://", true) || s.startsWith("https://", true) -> s
            s.startsWith("//") -> "https:$s"
            // Chemin d'image TMDb nu → CDN d'images.
            s.startsWith("/t/p/") -> "https://image.tmdb.org$s"
            // For example "/poster.jpg" becomes base + "/poster.jpg", so it shares the root used
            // by player_api.php.
            s.startsWith("/") -> base + s // chemin relatif au serveur
            // Hôte sans schéma (« image.tmdb.org/t/p/… »).
            Regex("^[A-Za-z0-9.-]+\\.[A-Za-z]{2,}/").containsMatchIn(s) -> "https://$s"
            else -> null
        }
    }

    // ── Couche transport ───────────────────────────────────────────────────

    /** `player_api.php` + paramètres — déballe la réponse et distingue les pannes. */
    private suspend fun api(action: String?, vararg extra: Pair<String, String>): JsonElement {
        // Non-2xx statuses are already IptvException at this point; only an unparsable body fails
        // below.
        val body = apiText(action, *extra)
        // Le parsing d'un gros catalogue est coûteux : sur Dispatchers.Default.
        return withContext(Dispatchers.Default) { parseApiText(body) }
            ?: throw IptvException("Réponse du serveur illisible (est-ce bien un serveur Xtream ?)")
    }

    /** `player_api.php` + paramètres → corps brut, erreurs HTTP converties. */
    private suspend fun apiText(action: String?, vararg extra: Pair<String, String>): String {
        // Requête GET avec l'user-agent de VLC.
        val response = http.get {
            url("$base/player_api.php")
            header("User-Agent", "VLC/3.0.21 LibVLC/3.0.21")
            // parameter() URL-encodes the credentials, so the raw values are passed here.
            parameter("username", source.username)
            parameter("password", source.password)
            action?.let { parameter("action", it) }
            extra.forEach { (k, v) -> parameter(k, v) }
        }
        if (!response.status.isSuccess()) {
            throw IptvException(
                when (response.status.value) {
                    401, 403 -> "Identifiants refusés par le serveur"
                    else -> "Serveur Xtream : erreur HTTP ${response.status.value}"
                },
            )
        }
        return response.bodyAsText()
    }

    /** Connexion (lazy) : valide le compte, lit `server_info.timezone` et choisit,
     *  d'après `allowed_output_formats`, une extension de flux en direct autorisée. */
    private suspend fun ensureLogin() {
        // A non-null liveExt marks a completed login for this instance.
        if (liveExt != null) return
        // A call with no action returns account and server information.
        val response = api(null) as? JsonObject
            ?: throw IptvException("Réponse inattendue du serveur")
        val user = response["user_info"] as? JsonObject
            ?: throw IptvException("Identifiants refusés par le serveur")
        val auth = user.s("auth")
        // Only the exact value "1" is accepted.
        if (auth != "1") throw IptvException("Identifiants refusés par le serveur")
        // Compte expiré / désactivé : on l'annonce clairement plutôt que d'afficher
        // une liste vide. (« Active » est la valeur normale, on ne bloque que le reste.)
        user.s("status")
            ?.takeIf { !it.equals("Active", ignoreCase = true) }
            ?.let { throw IptvException("Compte inactif (statut : $it)") }
        // This can stay null; it is passed as is to xtreamTimeshiftUrl.
        serverZone = (response["server_info"] as? JsonObject)?.s("timezone")
        // On préfère « ts », sinon « m3u8 », sinon le 1er autorisé ; champ absent → « ts ».
        val allowed = (user["allowed_output_formats"] as? JsonArray)
            ?.mapNotNull { (it as? JsonPrimitive)?.content }
            .orEmpty()
        // Examples: ["m3u8", "rtmp"] gives "m3u8", and ["rtmp"] gives "rtmp".
        liveExt = when {
            allowed.isEmpty() -> "ts"
            "ts" in allowed -> "ts"
            "m3u8" in allowed -> "m3u8"
            else -> allowed.first()
        }
    }

    // ── IptvProvider ───────────────────────────────────────────────────────

    override suspend fun categories(section: Section): List<Category> {
        // The cache is checked before login, so a cached section needs no network.
        categoryCache[section]?.let { return it }
        ensureLogin()
        val action = when (section) {
            Section.LIVE -> "get_live_categories"
            Section.MOVIES -> "get_vod_categories"
            Section.SERIES -> "get_series_categories"
        }
        val body = api(action)
        val list = withContext(Dispatchers.Default) { categoriesFromJson(body) }
        categoryCache[section] = list
        return list
    }

    override suspend fun channels(section: Section, categoryId: String?): List<Channel> {
        // A null categoryId means the full catalogue for the section.
        val key = section to categoryId
        channelCache[key]?.let { return it }
        // Si le catalogue complet (section, null) est déjà chargé, on le filtre par
        // catégorie sans nouvel appel. Le mutex sérialise les téléchargements ; le
        // cache est revérifié après le verrou.
        if (categoryId != null) {
            // The filtered list is not stored; it is rebuilt from the full catalogue on each call.
            channelCache[section to null]?.let { cached ->
                return cached.filter { it.categoryId == categoryId }
            }
        }
        return listLock.withLock {
            // Checked again under the lock because another caller may have filled this key while
            // this one waited. withLock is inline, so this return leaves channels().
            channelCache[key]?.let { return it }
            ensureLogin()
            val action = when (section) {
                Section.LIVE -> "get_live_streams"
                Section.MOVIES -> "get_vod_streams"
                Section.SERIES -> "get_series"
            }
            val text = if (categoryId == null) {
                apiText(action)
            } else {
                apiText(action, "category_id" to categoryId)
            }
            // This fallback only applies if login left liveExt unset.
            val ext = liveExt ?: "ts"
            // toChannel gives null for entries without an id.
            val list = withContext(Dispatchers.Default) { channelsFromText(text, this@XtreamProvider, section, ext) }
            channelCache[key] = list
            list
        }
    }

    /**
     * The id prefixes are relied on elsewhere: movieInfo strips "xt-movie-" to recover the VOD id.
     */
    internal fun toChannel(o: XtItem, section: Section, liveExt: String): Channel? = when (section) {
        Section.LIVE -> {
            val id = clean(o.streamId) ?: return null
            // Jours d'archive (replay) : seulement si tv_archive vaut "1", borné à 1..30.
            val archiveDays = if (clean(o.tvArchive) == "1") {
                (clean(o.tvArchiveDuration)?.toIntOrNull() ?: 1).coerceIn(1, 30)
            } else 0
            Channel(
                id = "xt-live-$id",
                name = clean(o.name) ?: "Chaîne $id",
                logo = imageUrl(clean(o.streamIcon)),
                categoryId = clean(o.categoryId),
                stream = "$base/live/$userPath/$passPath/$id.$liveExt", // format autorisé par le compte
                number = clean(o.num)?.toIntOrNull(),
                type = ItemType.LIVE,
                epgId = id,
                tvgId = clean(o.epgChannelId),
                archiveDays = archiveDays,
            )
        }
        Section.MOVIES -> {
            val id = clean(o.streamId) ?: return null
            val ext = clean(o.containerExtension) ?: "mp4"
            Channel(
                id = "xt-movie-$id",
                name = clean(o.name) ?: "Film $id",
                logo = imageUrl(clean(o.streamIcon)),
                categoryId = clean(o.categoryId),
                stream = "$base/movie/$userPath/$passPath/$id.$ext",
                number = clean(o.num)?.toIntOrNull(),
                type = ItemType.MOVIE,
                plot = clean(o.plot),
                rating = clean(o.rating),
                // `added` = unix secondes → ms.
                added = clean(o.added)?.toLongOrNull()
                    ?.takeIf { it > 0 }?.let { it * 1000 },
            )
        }
        Section.SERIES -> {
            val id = clean(o.seriesId) ?: return null
            Channel(
                id = "xt-series-$id",
                name = clean(o.name) ?: "Série $id",
                logo = imageUrl(clean(o.cover)),
                categoryId = clean(o.categoryId),
                stream = id, // un identifiant, pas une URL de flux
                number = clean(o.num)?.toIntOrNull(),
                type = ItemType.SERIES,
                plot = clean(o.plot),
                rating = clean(o.rating),
                added = clean(o.lastModified)?.toLongOrNull()
                    ?.takeIf { it > 0 }?.let { it * 1000 },
            )
        }
    }

    override suspend fun resolve(channel: Channel): StreamRequest = StreamRequest(
        channel.stream, // déjà une URL directe côté Xtream
        channel.name,
        mapOf("User-Agent" to "VLC/3.0.21 LibVLC/3.0.21"),
    )

    /** Fiche riche du film (`get_vod_info`) : synopsis complet, durée, backdrop.
     *  L'id VOD se déduit de `movie.id` (« xt-movie-… »).
     *  Best-effort : toute erreur → fiche minimale depuis la grille. */
    override suspend fun movieInfo(movie: Channel): MovieInfo {
        // Only full results are cached; a minimal fallback is recomputed on the next call, which
        // retries the server.
        movieCache[movie.id]?.let { return it }
        val minimal = MovieInfo(name = movie.name, plot = movie.plot, cover = movie.logo)
        // removePrefix returns the id unchanged when the prefix is absent, so the comparison
        // detects ids that are not VOD ids.
        val vodId = movie.id.removePrefix("xt-movie-").takeIf { it != movie.id } ?: return minimal
        val info = try {
            ensureLogin()
            ((api("get_vod_info", "vod_id" to vodId) as? JsonObject)?.get("info") as? JsonObject)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            ?: return minimal
        // `backdrop_path` : chaîne ou tableau selon le panel (poster principal en tête).
        val backdropRaw = when (val element = info["backdrop_path"]) {
            is JsonArray -> (element.firstOrNull() as? JsonPrimitive)?.content
            is JsonPrimitive -> element.content
            else -> null
        }
        val durationSecs = info.s("duration_secs")
        // Rounds to the nearest minute: 5430 s gives (5430 + 30) / 60 = 91, and 29 s gives 0.
        val duration = durationSecs?.toIntOrNull()?.takeIf { it > 0 }?.let { (it + 30) / 60 }
            ?: parseRuntimeMinutes(info.s("duration"))
            ?: info.s("episode_run_time")?.toIntOrNull()
        return MovieInfo(
            name = movie.name,
            plot = info.s("plot") ?: info.s("description") ?: movie.plot,
            cover = imageUrl(info.s("movie_image"))
                ?: imageUrl(info.s("cover_big"))
                ?: movie.logo,
            backdrop = imageUrl(backdropRaw),
            meta = movieMetaLine(
                info.s("releasedate") ?: info.s("release_date") ?: info.s("year"),
                info.s("genre"),
                duration,
                info.s("rating"),
            ),
            director = info.s("director")?.takeIf { it.isNotBlank() },
            cast = (info.s("cast") ?: info.s("actors"))?.takeIf { it.isNotBlank() },
            trailer = trailerUrl(info.s("youtube_trailer") ?: info.s("trailer")),
        ).also { movieCache[movie.id] = it }
    }

    /** Fiche série depuis `seriesInfo` ; en cas d'échec, fiche par défaut de l'interface. */
    override suspend fun seriesSummary(series: Channel): MovieInfo {
        val info = try {
            seriesInfo(series)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return super.seriesSummary(series)
        }
        return MovieInfo(
            name = series.name,
            plot = info.plot,
            cover = info.cover,
            backdrop = info.backdrop,
            meta = (listOfNotNull(info.meta) + "${info.seasons.size}"
                .let { if (info.seasons.size > 1) "$it saisons" else "1 saison" })
                .joinToString(" · "),
            director = info.director,
            cast = info.cast,
            trailer = info.trailer,
        )
    }

    override suspend fun seriesInfo(series: Channel): SeriesInfo {
        seriesCache[series.stream]?.let { return it }
        ensureLogin()
        val root = api("get_series_info", "series_id" to series.stream) as? JsonObject
            ?: throw IptvException("Série introuvable")
        val info = root["info"] as? JsonObject
        // Parse complet (saisons + épisodes) sur Default.
        val seasons = withContext(Dispatchers.Default) { seasonsOf(root) }
        // The exception prevents caching, so an empty series is asked for again next time.
        if (seasons.isEmpty()) throw IptvException("Aucun épisode disponible pour cette série")
        val meta = movieMetaLine(
            info?.s("releaseDate") ?: info?.s("release_date") ?: info?.s("year"),
            info?.s("genre"),
            null,
            info?.s("rating") ?: series.rating,
        )
        // `backdrop_path` : chaîne ou tableau selon le panel (poster principal en tête).
        val backdropRaw = when (val element = info?.get("backdrop_path")) {
            is JsonArray -> (element.firstOrNull() as? JsonPrimitive)?.content
            is JsonPrimitive -> element.content
            else -> null
        }
        return SeriesInfo(
            name = info?.s("name") ?: series.name,
            plot = info?.s("plot") ?: series.plot,
            cover = imageUrl(info?.s("cover")) ?: series.logo,
            meta = meta,
            seasons = seasons,
            backdrop = imageUrl(backdropRaw),
            director = info?.s("director")?.takeIf { it.isNotBlank() },
            cast = (info?.s("cast") ?: info?.s("actors"))?.takeIf { it.isNotBlank() },
            trailer = trailerUrl(info?.s("youtube_trailer") ?: info?.s("trailer")),
        ).also { seriesCache[series.stream] = it }
    }

    // ── EPG ────────────────────────────────────────────────────────────────

    override val hasLocalEpg: Boolean get() = true // le téléchargement XMLTV complet le couvre

    internal fun episodeOf(o: JsonObject, seasonHint: Int?): Pair<Int, Channel>? {
        val id = o.s("id") ?: return null
        // The season comes from the episode itself, then from the hint, then defaults to 1.
        val season = o.s("season")?.toIntOrNull() ?: seasonHint ?: 1
        val ext = o.s("container_extension") ?: "mp4"
        val info = o["info"] as? JsonObject
        val epNum = o.s("episode_num")?.toIntOrNull()
        // With no episode number the text trims to "Épisode".
        val title = o.s("title") ?: "Épisode ${epNum ?: ""}".trim()
        return season to Channel(
            id = "xt-ep-$id",
            name = title,
            logo = imageUrl(info?.s("movie_image")),
            categoryId = null,
            stream = "$base/series/$userPath/$passPath/$id.$ext",
            number = epNum,
            type = ItemType.EPISODE,
            plot = info?.s("plot"),
        )
    }

    /** Charge l'XMLTV persisté (EpgCache) si rien n'est encore en mémoire.
     *  Rend false s'il n'y a rien en mémoire ni sur disque. */
    override suspend fun loadCachedEpg(): Boolean = xmltvMutex.withLock {
        // Memory takes precedence: the disk copy is read only while nothing is loaded.
        if (xmltv != null) return@withLock true
        val cached = EpgCache.load(source.id) ?: return@withLock false
        // The disk timestamp is kept, so preloadEpg refreshes a stale disk copy instead of
        // treating it as new.
        xmltvSavedAt = cached.first
        xmltv = cached.second
        true
    }

    /** EPG complet : l'XMLTV du serveur, filtré sur les tvg-id des chaînes live et
     *  conservé jusqu'à `EpgCache.refreshMs`. Best-effort ; sérialisé par xmltvMutex. */
    override suspend fun preloadEpg() {
        xmltvMutex.withLock {
            val now = nowMillis()
            // The guide is skipped while it is still within EpgCache.refreshMs of xmltvSavedAt; a
            // disk copy counts through its saved time.
            if (xmltv != null && now - xmltvSavedAt < EpgCache.refreshMs) return
            // A failed channel load yields an empty list, which ends in the empty-result back-off
            // below rather than an exception.
            val channels = try { channels(Section.LIVE, null) } catch (e: CancellationException) { throw e } catch (_: Throwable) { emptyList() }
            val built = HashMap<String, List<Programme>>()
            // On filtre sur les tvg-id (clé XMLTV), en minuscules.
            val wantedKeys = channels.mapNotNull { it.tvgId?.lowercase() }.toSet()
            if (wantedKeys.isNotEmpty()) {
                // Fenêtre relative : 3 h en arrière, 36 h en avant.
                val parser = XmltvParser(wantedKeys, emptySet(), now - 3 * HOUR_MS, now + 36 * HOUR_MS)
                try {
                    // This URL is built by hand, so it uses the pre-encoded credentials instead of
                    // parameter().
                    val epgUrl = "$base/xmltv.php?username=$userPath&password=$passPath"
                    streamText(epgUrl, mapOf("User-Agent" to "VLC/3.0.21 LibVLC/3.0.21")) { parser.feed(it) }
                } catch (e: CancellationException) { throw e } catch (_: Throwable) { /* best-effort */ }
                val programmes = withContext(Dispatchers.Default) { parser.finishProgrammes() }
                for (ch in channels) {
                    val progs = ch.tvgId?.lowercase()?.let { programmes[it] }
                    // Results are keyed by Channel.id, not by tvg-id, which is what epgNow and epg
                    // look up.
                    if (!progs.isNullOrEmpty()) built[ch.id] = progs
                }
            }
            // This runs before the emptiness check, so anything it puts into built counts as
            // collected.
            shareEpgBetweenVariants(channels, built)
            if (built.isEmpty()) {
                // Rien collecté : on garde une éventuelle collecte antérieure, on ne
                // réessaie qu'après 30 min et on n'écrit rien sur disque.
                if (xmltv == null) xmltv = emptyMap()
                // Back-dates the stamp so the freshness check in the next call passes for another
                // 30 minutes. For example, with savedAt = now - refreshMs + 30 min, the next
                // download happens only once 30 minutes have elapsed.
                xmltvSavedAt = now - EpgCache.refreshMs + 30 * MINUTE_MS
                return
            }
            xmltv = built
            xmltvSavedAt = now
            EpgCache.save(source.id, now, built) // persiste pour les démarrages froids
        }
    }

    override fun epgNow(channel: Channel): Programme? {
        val now = nowMillis()
        // Reads only the in-memory guide and never hits the network.
        return xmltv?.get(channel.id)?.firstOrNull { it.isOnAir(now) }
    }

    // ── Replay (archives) ──────────────────────────────────────────────────

    // On ne liste que les émissions archivées (has_archive de get_simple_data_table),
    // passées et rejouables ; repli sur l'EPG court si le serveur ne renvoie rien.
    override suspend fun replayProgrammes(channel: Channel): List<Programme> {
        // archiveDays of 0 means the channel has no replay.
        if (channel.archiveDays <= 0) return emptyList()
        val key = channel.epgId ?: return emptyList()
        // Cache de 10 min par chaîne.
        replayCache[key]?.let { (loadedAt, cached) ->
            if (nowMillis() - loadedAt < 10 * MINUTE_MS) return cached
        }
        // Captured once so every isReplayable check and the cache stamp use the same instant.
        val loadedAt = nowMillis()
        val table = try {
            ensureLogin()
            api("get_simple_data_table", "stream_id" to key) as? JsonObject
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
        val listings = table?.get("epg_listings").asObjects()
        val computed = listings
            .mapNotNull { o ->
                val start = o.s("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
                // Horodatages en secondes → ms, plus le décalage réglable du téléguide.
                val startMs = start * 1000 + EpgPrefs.offsetMs
                val stopMs = o.s("stop_timestamp")?.toLongOrNull()
                    ?.let { it * 1000 + EpgPrefs.offsetMs }
                    ?: (startMs + HOUR_MS)
                val title = decodeBase64OrRaw(o.s("title")) ?: return@mapNotNull null
                val p = Programme(
                    start = startMs,
                    stop = stopMs,
                    title = title,
                    description = decodeBase64OrRaw(o.s("description")),
                )
                // has_archive != 1 = émission non archivée ; absent = la fenêtre
                // de replay de la chaîne décide.
                if (o.s("has_archive")?.let { it != "1" } == true) return@mapNotNull null
                if (!isReplayable(channel, p, loadedAt)) return@mapNotNull null
                p
            }
            .distinctBy { it.start }
            .sortedBy { it.start }
        if (computed.isNotEmpty()) {
            replayCache[key] = loadedAt to computed
            return computed
        }
        // Serveur muet sur l'archive : on se rabat sur l'EPG, filtré par la fenêtre de replay.
        val fallback = epg(channel).filter { isReplayable(channel, it, loadedAt) }
        replayCache[key] = loadedAt to fallback
        return fallback
    }

    /**
     * URL de timeshift Xtream, bâtie à partir du début et de la fin de l'émission
     * et du fuseau du serveur ([serverZone], lu à la connexion).
     */
    override suspend fun resolveReplay(replay: Channel): StreamRequest {
        val start = replay.replayStart ?: throw IptvException("Émission inconnue")
        // Replay stop is one hour after start when unknown.
        val stop = replay.replayStop ?: (start + HOUR_MS) // secours : 1 h
        val streamId = replay.epgId ?: throw IptvException("Chaîne inconnue")
        // This is required because liveExt and serverZone are only set by login.
        ensureLogin() // garantit liveExt + serverZone avant de bâtir l'URL
        val url = xtreamTimeshiftUrl(
            base, userPath, passPath,
            streamId, start, stop,
            serverZone, liveExt ?: "ts",
        )
        // Même user-agent que la lecture en direct.
        return StreamRequest(
            url,
            replay.name,
            mapOf("User-Agent" to "VLC/3.0.21 LibVLC/3.0.21"),
        )
    }

    override suspend fun epg(channel: Channel): List<Programme> {
        // Only live channels have a guide.
        if (channel.type != ItemType.LIVE) return emptyList()
        // 1. XMLTV en mémoire : servi tel quel.
        xmltv?.get(channel.id)?.let { if (it.isNotEmpty()) return it }
        // 2. Repli à la demande : get_short_epg, cache de 10 min.
        val streamId = channel.epgId ?: return emptyList()
        epgCache[streamId]?.let { (at, cached) ->
            if (nowMillis() - at < 10 * MINUTE_MS) return cached
        }
        val data = try {
            api("get_short_epg", "stream_id" to streamId, "limit" to "8")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Failures are not cached, so the next call retries.
            return emptyList() // pas d'EPG : liste vide, jamais bloquant
        }
        val listings = (data as? JsonObject)?.get("epg_listings").asObjects()
        val programmes = listings.mapNotNull { o ->
            val start = o.s("start_timestamp")?.toLongOrNull() ?: return@mapNotNull null
            // Horodatages en secondes → ms, plus le décalage réglable du téléguide.
            val startMs = start * 1000 + EpgPrefs.offsetMs
            val stopMs = o.s("stop_timestamp")?.toLongOrNull()
                ?.let { it * 1000 + EpgPrefs.offsetMs }
                ?: (startMs + HOUR_MS)
            val title = decodeBase64OrRaw(o.s("title")) ?: return@mapNotNull null
            Programme(
                start = startMs,
                stop = stopMs,
                title = title,
                description = decodeBase64OrRaw(o.s("description")),
            )
        }.sortedBy { it.start }
        // Even an empty result is cached for 10 minutes.
        epgCache[streamId] = nowMillis() to programmes
        return programmes
    }
}
