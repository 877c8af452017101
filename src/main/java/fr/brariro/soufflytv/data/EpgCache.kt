package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.deleteAppFile
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.readAppFile
import fr.brariro.soufflytv.platform.writeAppFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Cache de la grille EPG déjà décodée (JSON, par source).
 */
object EpgCache {
    /** Délai de rafraîchissement, tiré des préférences EPG. */
    val refreshMs: Long get() = EpgPrefs.refreshMs
    /** Au-delà, le cache est ignoré. */
    private const val MAX_AGE_MS = 30L * 60 * 60 * 1000

    /** Longueur maximale d'une description mise en cache. */
    private const val MAX_DESCRIPTION = 400

    /**
     * Unknown keys are ignored, so files with extra fields still decode.
     */
    internal val json = Json { ignoreUnknownKeys = true }

    private fun fileName(sourceId: String) = "epg-$sourceId.json"

    /** (horodatage de sauvegarde, programmes par chaîne), ou null si absent, périmé ou illisible. */
    suspend fun load(sourceId: String): Pair<Long, Map<String, List<Programme>>>? {
        val text = readAppFile(fileName(sourceId)) ?: return null
        return withContext(Dispatchers.Default) {
            try {
                val file = json.decodeFromString(EpgCacheFile.serializer(), text)
                // A file older than 30 hours counts as absent, but it is not deleted.
                if (nowMillis() - file.savedAt > MAX_AGE_MS) return@withContext null
                // Les horaires ont été sauvegardés avec l'ancien décalage EPG : on applique la différence.
                val shift = EpgPrefs.offsetMs - file.offset
                // Example: saved with offset 0 and current offset 3 600 000 ms, so every start and
                // stop moves one hour later.
                file.savedAt to file.channels.mapValues { (_, programmes) ->
                    programmes.map { Programme(it.s + shift, it.e + shift, it.t, it.d) }
                }
            } catch (_: Exception) {
                // Any exception while decoding also makes the file count as absent.
                null
            }
        }
    }

    suspend fun save(sourceId: String, savedAt: Long, byChannel: Map<String, List<Programme>>) {
        val text = withContext(Dispatchers.Default) {
            // The cutoff is one hour before now; programmes ending earlier are dropped, and
            // channels left empty are omitted.
            val fenetre = nowMillis() - 60 * 60 * 1000L
            val file = EpgCacheFile(
                savedAt = savedAt,
                channels = byChannel
                    // On ne garde que les programmes terminés depuis moins d'une heure ou à venir.
                    .mapValues { entry ->
                        entry.value
                            .filter { p -> p.stop >= fenetre }
                            .map { p ->
                                CachedProgramme(
                                    s = p.start,
                                    e = p.stop,
                                    t = p.title,
                                    d = p.description?.take(MAX_DESCRIPTION),
                                )
                            }
                    }
                    .filterValues { it.isNotEmpty() },
                offset = EpgPrefs.offsetMs,
            )
            // Filtering and encoding run on Dispatchers.Default; only the write below runs in the
            // caller's context.
            json.encodeToString(EpgCacheFile.serializer(), file)
        }
        writeAppFile(fileName(sourceId), text)
    }

    /** Supprime le cache d'une source. */
    suspend fun delete(sourceId: String) {
        deleteAppFile(fileName(sourceId))
    }
}
