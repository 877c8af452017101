package fr.brariro.soufflytv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.readAppFile
import fr.brariro.soufflytv.platform.writeAppFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Favoris et « continuer la lecture » (positions), rangés dans un fichier JSON.
 * État observable pour que l’UI se mette à jour, sauvegarde différée via un scope.
 */
class LibraryStore(private val scope: CoroutineScope) {
    private val json = Json { ignoreUnknownKeys = true }

    var favorites by mutableStateOf<List<LibraryEntry>>(emptyList())
        private set
    var recents by mutableStateOf<List<LibraryEntry>>(emptyList())
        private set

    // Positions de lecture conservées en mémoire (clé préfixée par "sourceId|"), sérialisées dans le JSON.
    private val positions = HashMap<String, Long>()
    // « Historique de visionnage » par contenu (épisode) : durée connue + date de dernier contact.
    private val durations = HashMap<String, Long>()
    private val lastPlayed = HashMap<String, Long>()
    // Clés déjà vues jusqu'au bout (préservées au merge).
    var watched by mutableStateOf<Set<String>>(emptySet())
        private set
    // Compteur d'invalidation : la lecture de `position(...)` s'y abonne, donc un `setPosition`
    // recompose les lignes concernées (les positions vivent dans une HashMap, non observée).
    private var progressVersion by mutableIntStateOf(0)
    // Catégories cachées (cache d'affichage) : « sourceId|SECTION|categoryId ».
    var hidden by mutableStateOf<Set<String>>(emptySet())
        private set

    private var saveJob: Job? = null

    suspend fun load() {
        // Lecture via la plateforme.
        val text = readAppFile(FILE) ?: return
        // A missing or unreadable file leaves the current state untouched. The maps are merged
        // with putAll, not replaced, while the lists and sets are replaced.
        val data = try {
            json.decodeFromString<LibraryFile>(text)
        } catch (e: Exception) {
            return
        }
        favorites = data.favorites
        recents = data.recents
        positions.putAll(data.positions)
        hidden = data.hidden.toSet()
        durations.putAll(data.durations)
        watched = data.watched.toSet()
        lastPlayed.putAll(data.lastPlayed)
    }

    fun isFavorite(sourceId: String, channelId: String): Boolean =
        favorites.any { it.sourceId == sourceId && it.channel.id == channelId }

    fun toggleFavorite(sourceId: String, channel: Channel) {
        favorites = if (isFavorite(sourceId, channel.id)) {
            favorites.filterNot { it.sourceId == sourceId && it.channel.id == channel.id }
        } else {
            listOf(LibraryEntry(sourceId, channel, nowMillis())) + favorites
        }
        scheduleSave()
    }

    fun addRecent(sourceId: String, channel: Channel) {
        val entry = LibraryEntry(sourceId, channel, nowMillis())
        // Moves the channel to the front with a fresh timestamp, drops its older entry, and keeps
        // at most MAX_RECENTS.
        recents = (listOf(entry) + recents
            .filterNot { it.sourceId == sourceId && it.channel.id == channel.id })
            .take(MAX_RECENTS)
        scheduleSave()
    }

    /** Position reprise (ms) pour une chaîne, ou null. */
    fun position(key: String): Long? {
        // Reading the counter subscribes the caller, because the HashMap itself is not observable.
        progressVersion // abonnement : recompose après `setPosition`
        return positions[key]
    }

    fun setPosition(key: String, ms: Long) {
        // Zero or a negative value removes the entry.
        if (ms <= 0L) positions.remove(key) else positions[key] = ms
        progressVersion++
        scheduleSave()
    }

    /** Fraction de progression [0..1] pour une clé « sourceId|contentId », ou null si inconnue. */
    fun progress(key: String): Float? {
        progressVersion
        val pos = positions[key] ?: return null
        val dur = durations[key] ?: return null
        // Guards the division; an unknown or zero duration gives null rather than a fraction.
        if (dur <= 0L) return null
        return (pos.toFloat() / dur).coerceIn(0f, 1f)
    }

    /** L'utilisateur a vu ce contenu jusqu'au bout. */
    fun isWatched(key: String): Boolean = key in watched

    /** Timestamp (ms) de la dernière lecture d'un contenu. */
    fun lastPlayed(key: String): Long? {
        progressVersion
        return lastPlayed[key]
    }

    /**
     * Fin de session : décide entre reprise et « vu ». `key` = "sourceId|contentId" ;
     * positionMs/durationMs viennent du player. Si le reste est < 1 min (ou > 95 %),
     * le contenu est marqué vu et sa position effacée ; sinon la
     * position est conservée pour « Reprendre ».
     */
    fun saveProgress(key: String, positionMs: Long, durationMs: Long) {
        if (durationMs <= 0L) return
        // Finished when less than a minute remains or more than 95% is played. At 3_600_000 ms the
        // 95% rule fires first (past 3_420_000); at 600_000 ms the minute rule does (past
        // 540_000). Anything shorter than a minute always counts as finished, even at position 0.
        val finished = positionMs > durationMs - FINISHED_THRESHOLD_MS ||
            positionMs.toDouble() > durationMs * FINISHED_RATIO
        if (finished) {
            positions.remove(key)
            // Nothing here clears "watched"; only clearHistory and removeSource remove keys.
            watched = watched + key
        } else if (positionMs > 0L) {
            positions[key] = positionMs
        }
        durations[key] = durationMs
        lastPlayed[key] = nowMillis()
        progressVersion++
        scheduleSave()
    }

    private fun hiddenKey(sourceId: String, section: Section, categoryId: String) =
        "$sourceId|${section.name}|$categoryId"

    fun isHidden(sourceId: String, section: Section, categoryId: String): Boolean =
        hiddenKey(sourceId, section, categoryId) in hidden

    /** Ids cachés d'une section pour une source (pour filtrer l'affichage). */
    fun hiddenIds(sourceId: String, section: Section): Set<String> {
        val prefix = "$sourceId|${section.name}|"
        return hidden.asSequence()
            .filter { it.startsWith(prefix) }
            .map { it.removePrefix(prefix) }
            .toSet()
    }

    fun setHidden(sourceId: String, section: Section, categoryIds: Collection<String>, hidden: Boolean) {
        val keys = categoryIds.map { hiddenKey(sourceId, section, it) }
        this.hidden = if (hidden) this.hidden + keys else this.hidden - keys.toSet()
        scheduleSave()
    }

    /** Efface l'historique (récents + reprises), conserve les favoris et les catégories cachées. */
    fun clearHistory() {
        recents = emptyList()
        positions.clear()
        durations.clear()
        lastPlayed.clear()
        watched = emptySet()
        progressVersion++
        scheduleSave()
    }

    /** Supprime favoris/récents/reprises/caché d'une source. */
    fun removeSource(sourceId: String) {
        favorites = favorites.filterNot { it.sourceId == sourceId }
        recents = recents.filterNot { it.sourceId == sourceId }
        // The trailing "|" stops source "ab" from matching keys of source "abc".
        positions.keys.removeAll { it.startsWith("$sourceId|") }
        durations.keys.removeAll { it.startsWith("$sourceId|") }
        lastPlayed.keys.removeAll { it.startsWith("$sourceId|") }
        watched = watched.filterNot { it.startsWith("$sourceId|") }.toSet()
        hidden = hidden.filterNot { it.startsWith("$sourceId|") }.toSet()
        scheduleSave()
    }

    /**
     * toMap and toList copy the data, so later changes do not alter a snapshot being encoded.
     */
    fun snapshot(): LibraryFile = LibraryFile(
        favorites, recents, positions.toMap(), hidden.toList(),
        durations.toMap(), watched.toList(), lastPlayed.toMap(),
    )

    /**
     * Fusion de synchro (« last-write-wins par épisode ») : l'épisode le plus
     * récemment touché dans l'un des appareils gagne. Favoris dédupliqués,
     * « vu » et catégories cachées réunis ; une position absente chez l'autre,
     * plus récent, efface la position locale.
     */
    fun merge(other: LibraryFile) {
        // distinctBy keeps the first occurrence, so the local entry (and its timestamp) wins over
        // the remote one.
        favorites = (favorites + other.favorites).distinctBy { it.sourceId to it.channel.id }
        // Sorting before distinctBy keeps the newest entry for each channel, because distinctBy
        // keeps the first occurrence.
        recents = (recents + other.recents)
            .sortedByDescending { it.at }
            .distinctBy { it.sourceId to it.channel.id }
            .take(MAX_RECENTS)
        for ((key, at) in other.lastPlayed) {
            // The other device also wins ties. A key with no local timestamp counts as 0, so it is
            // always adopted.
            if (at >= (lastPlayed[key] ?: 0L)) {
                lastPlayed[key] = at
                // Adopter la position de l'autre : s'il est plus récent et sans
                // position (terminé), la position locale est effacée.
                val theirPos = other.positions[key]
                if (theirPos != null) positions[key] = theirPos else positions.remove(key)
            }
        }
        // Positions with no timestamp on the other side only fill local gaps and never overwrite.
        for ((key, pos) in other.positions) {
            if (key !in other.lastPlayed && positions[key] == null) positions[key] = pos
        }
        // An existing local duration always wins.
        for ((key, dur) in other.durations) {
            if (durations[key] == null) durations[key] = dur
        }
        watched = watched + other.watched
        hidden = hidden + other.hidden
        progressVersion++
        scheduleSave()
    }

    private fun scheduleSave() {
        // Debounce: each change cancels the pending write, so a burst of changes within 400 ms is
        // written once. The snapshot is taken when the write runs, so it holds the latest state.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(400)
            writeAppFile(FILE, json.encodeToString(snapshot()))
        }
    }

    private companion object {
        const val FILE = "library.json"
        const val MAX_RECENTS = 60
        /** Reste en dessous duquel un visionnage est considéré « terminé » (= vu, non repris). */
        const val FINISHED_THRESHOLD_MS = 60_000L
        const val FINISHED_RATIO = 0.95
    }
}
