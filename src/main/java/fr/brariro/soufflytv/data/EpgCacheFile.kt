package fr.brariro.soufflytv.data

import kotlinx.serialization.Serializable

// Cache EPG persisté : date de sauvegarde, émissions par chaîne et décalage appliqué.
@Serializable
class EpgCacheFile(
    val savedAt: Long,
    val channels: Map<String, List<CachedProgramme>>,
    val offset: Long = 0L,
)
