package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.SeriesInfo
import fr.brariro.soufflytv.model.StreamRequest
import fr.brariro.soufflytv.platform.nowMillis

/** Accès à une source IPTV (M3U, Xtream ou Stalker), créé par [createProvider]. */
interface IptvProvider {
    val sections: List<Section>

    suspend fun categories(section: Section): List<Category>

    /** Chaînes d'une section, d'une catégorie ou de toutes (null). */
    suspend fun channels(section: Section, categoryId: String?): List<Channel>

    suspend fun resolve(channel: Channel): StreamRequest

    /** Flux d'une émission passée (canal construit par replayOf). */
    suspend fun resolveReplay(replay: Channel): StreamRequest

    /** Fiche film ; par défaut ce que la liste en donne. */
    suspend fun movieInfo(movie: Channel): MovieInfo = MovieInfo(movie.name, movie.plot, movie.logo)

    suspend fun seriesInfo(series: Channel): SeriesInfo = throw IptvException("Séries non disponibles pour cette source")

    /** Fiche courte d'une série ; par défaut ce que la liste en donne. */
    suspend fun seriesSummary(series: Channel): MovieInfo = MovieInfo(series.name, series.plot, series.logo)

    suspend fun epg(channel: Channel): List<Programme>

    /** Émission en cours d'après le guide en mémoire, sans réseau. */
    fun epgNow(channel: Channel): Programme? = null

    /** Émissions passées encore en archive. */
    suspend fun replayProgrammes(channel: Channel): List<Programme> {
        val now = nowMillis()
        return epg(channel).filter { isReplayable(channel, it, now) }
    }

    /** Vrai quand un guide complet est chargé localement (XMLTV) : « En ce moment », guide sans réseau. */
    val hasLocalEpg: Boolean get() = false

    /** Lit le guide enregistré sur disque ; false s'il n'y en a pas. */
    suspend fun loadCachedEpg(): Boolean = false

    suspend fun preloadEpg() {}

    /** Rafraîchit le guide local quand il a vieilli. */
    suspend fun refreshEpg() = preloadEpg()

    /** Au moins une chaîne en direct a des archives. */
    suspend fun hasReplay(): Boolean = channels(Section.LIVE, null).any { it.archiveDays > 0 }
}
