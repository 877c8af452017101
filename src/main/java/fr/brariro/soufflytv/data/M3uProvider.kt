/*
 * Serves a live-only channel list from an M3U playlist, either downloaded or read from an app
 * file, which is parsed once and kept in memory so category, channel and replay lookups reuse it.
 * Stream and replay requests send the channel's own User-Agent and Referer, falling back to the
 * source's agent and then a fixed VLC string. Programme guides come from XMLTV URLs set on the
 * source or announced by the playlist. preloadEpg streams every URL through one parser and matches
 * channels by tvg id, then by normalized name, storing the result with a timestamp that sets when
 * the next refresh happens.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.SeriesInfo
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.readAppFile
import fr.brariro.soufflytv.platform.streamText

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Source M3U (URL ou fichier local) : pas d'API, tout vient d'un fichier texte.
 */
class M3uProvider(
    private val source: Source.M3u,
    private val http: HttpClient,
) : IptvProvider {

    /**
     * Only LIVE is exposed, so categories and channels ignore their section argument.
     */
    override val sections = listOf(Section.LIVE)

    private val mutex = Mutex()
    /**
     * Stays null until a load succeeds; a failed load caches nothing, so the next call tries
     * again.
     */
    private var playlist: M3uPlaylist? = null

    private val epgMutex = Mutex()
    /**
     * Null means no guide has been looked for yet, while an empty map means one was looked for and
     * nothing matched.
     */
    private var epgByChannel: Map<String, List<Programme>>? = null
    /**
     * Time the current map was built; preloadEpg measures its age against EpgCache.refreshMs.
     */
    private var epgSavedAt: Long = 0

    /**
     * The lock makes concurrent callers wait for the first download and parse, then take the early
     * return below instead of fetching again.
     */
    private suspend fun load(): M3uPlaylist = mutex.withLock {
        playlist?.let { return it }
        val text = when (val file = source.localFile) {
            null -> download()
            else -> readAppFile(file)
                ?: throw IptvException("Fichier de playlist introuvable : importe-le à nouveau")
        }
        // Text passes if it contains #EXTINF anywhere, in any case, or starts with #EXTM3U after
        // leading whitespace.
        if (!text.contains("#EXTINF", ignoreCase = true) &&
            !text.trimStart().startsWith("#EXTM3U")
        ) {
            throw IptvException("Ce contenu n'est pas une playlist M3U")
        }
        // Le parsing peut prendre un moment sur un gros fichier : hors du thread UI.
        val parsed = withContext(Dispatchers.Default) { M3uParser.parse(text) }
        // Throwing here leaves playlist null, so an empty result is never cached.
        if (parsed.channels.isEmpty()) throw IptvException("La playlist est vide")
        playlist = parsed
        return parsed
    }

    private suspend fun download(): String {
        val builder = HttpRequestBuilder().apply {
            url(normalizeUrl(source.url))
            header("User-Agent", source.userAgent ?: "VLC/3.0.21 LibVLC/3.0.21")
            method = HttpMethod.Get
        }
        val response = HttpStatement(builder, http).execute()
        // Any status outside 2xx becomes an IptvException that shows the numeric code.
        if (!response.status.isSuccess()) {
            throw IptvException("Playlist inaccessible (HTTP ${response.status.value})")
        }
        return response.bodyAsText()
    }

    /**
     * Each raw categoryId serves as both id and label, in first-seen order; channels without one
     * appear only in the unfiltered list.
     */
    override suspend fun categories(section: Section): List<Category> =
        load().channels
            .mapNotNull { it.categoryId }
            .distinct()
            .map { Category(it, it) }

    override suspend fun channels(section: Section, categoryId: String?): List<Channel> {
        val all = load().channels
        return if (categoryId == null) all else all.filter { it.categoryId == categoryId }
    }

    override suspend fun resolve(channel: Channel): StreamRequest {
        val headers = buildMap {
            // Precedence runs from the channel's header to the source agent to the fixed VLC
            // string.
            put("User-Agent", channel.headers["User-Agent"] ?: source.userAgent ?: "VLC/3.0.21 LibVLC/3.0.21")
            channel.headers["Referer"]?.let { put("Referer", it) }
        }
        return StreamRequest(channel.stream, channel.name, headers)
    }

    // ---- Replay : dépend du type de catchup annoncé (catchup="...") ----

    override suspend fun resolveReplay(replay: Channel): StreamRequest {
        val start = replay.replayStart ?: throw IptvException("Émission inconnue")
        // Without a stop time the replay spans one hour, so a start at 20:00 ends at 21:00.
        val stop = replay.replayStop ?: (start + HOUR_MS)
        val url = m3uCatchupUrl(replay, start, stop, nowMillis())
            ?: throw IptvException(
                "Type de replay non reconnu pour cette chaîne (catchup=\"${replay.catchup.orEmpty()}\")",
            )
        // Reusing resolve keeps the same headers; only the URL is replaced.
        val base = resolve(replay)
        return base.copy(url = url)
    }

    // ---- EPG : sources XMLTV déclarées ou fournies à l'import ----

    private fun epgUrls(): List<String> {
        // Surcharge saisie dans les réglages, sinon celles annoncées par la playlist.
        val override = source.epgUrl
            ?.split(',', ' ', '\n')
            ?.map { it.trim() }
            ?.filter { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
        // An override of "a, b" splits into "a", "", "b", and the blank is dropped; a blank
        // override falls back to the playlist's URLs, which exist only after load.
        return override ?: playlist?.epgUrls ?: emptyList()
    }

    /**
     * Before the playlist is loaded, only a source override can make this true.
     */
    override val hasLocalEpg: Boolean get() = epgUrls().isNotEmpty()

    override suspend fun loadCachedEpg(): Boolean = epgMutex.withLock {
        // Any map in memory, even an empty one, counts as loaded and skips the disk cache.
        if (epgByChannel != null) return true
        val cached = EpgCache.load(source.id) ?: return false
        epgSavedAt = cached.first
        epgByChannel = cached.second
        true
    }

    override suspend fun preloadEpg(): Unit = epgMutex.withLock {
        val now = nowMillis()
        // Un cache récent suffit : pas besoin de le re-télécharger à chaque
        // ouverture de la chaîne.
        if (epgByChannel != null && now - epgSavedAt < EpgCache.refreshMs) return
        val channels = load().channels
        val urls = epgUrls()
        if (urls.isEmpty()) {
            // Pas de source : on le retient, pour ne pas le redemander à chaque fois.
            if (epgByChannel == null) epgByChannel = emptyMap()
            epgSavedAt = now
            return
        }

        val wanted = channels.mapNotNull { it.tvgId?.lowercase() }.toSet()
        val wantedNames = channels.map { normalizeChannelName(it.name) }.toSet()
        // Keeps programmes between 3 hours before now and 36 hours after.
        val parser = XmltvParser(wanted, wantedNames, now - 3 * HOUR_MS, now + 36 * HOUR_MS)
        val headers = mapOf("User-Agent" to (source.userAgent ?: "VLC/3.0.21 LibVLC/3.0.21"))
        for (url in urls) {
            try {
                streamText(normalizeUrl(url), headers) {
                    parser.feed(it)
                }
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that stopping the scope also stops the loop.
                throw c
            } catch (_: Throwable) {
                // Une source injoignable n'empêche pas de lire les autres ;
                // n'attrape que les vraies erreurs, jamais l'annulation du scope.
                continue
            }
        }
        // Finalisation du parsing hors du thread UI.
        val byId = withContext(Dispatchers.Default) { parser.finish() }
        val fresh = HashMap<String, List<Programme>>()
        for (channel in channels) {
            // The tvg id wins only when the parsed guide has it; otherwise the channel is looked
            // up by its normalized name.
            val id = channel.tvgId?.lowercase()?.takeIf { it in byId }
                ?: parser.idForName(normalizeChannelName(channel.name))
            val programmes = id?.let { byId[it] }
            if (!programmes.isNullOrEmpty()) fresh[channel.id] = programmes
        }
        shareEpgBetweenVariants(channels, fresh)
        if (fresh.isNotEmpty()) {
            epgByChannel = fresh
            epgSavedAt = now
            EpgCache.save(source.id, now, fresh)
        } else {
            // Aucune correspondance : on réessaiera plus tard, pas à chaque clic.
            if (epgByChannel == null) epgByChannel = emptyMap()
            // Backdating the timestamp lets the freshness check pass for only 30 more minutes, and
            // then a retry is allowed.
            epgSavedAt = now - EpgCache.refreshMs + 30 * MINUTE_MS
        }
    }

    override suspend fun epg(channel: Channel): List<Programme> {
        // Memory comes first, then the disk cache, and only then a full preload.
        if (epgByChannel == null && !loadCachedEpg()) preloadEpg()
        return epgByChannel?.get(channel.id).orEmpty()
    }

    override fun epgNow(channel: Channel): Programme? {
        val t = nowMillis()
        // Never triggers a load: it returns null until a guide is in memory, and otherwise the
        // first programme in list order that is on air at t.
        return epgByChannel?.get(channel.id)?.firstOrNull { it.isOnAir(t) }
    }
}
