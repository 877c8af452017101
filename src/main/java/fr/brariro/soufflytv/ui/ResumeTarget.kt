package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

// Épisode à reprendre : indices de saison et d'épisode, numéro de
// saison et position de lecture éventuelle.
internal data class ResumeTarget(
    val seasonIndex: Int,
    val episodeIndex: Int,
    val seasonNumber: Int,
    val episode: Channel,
    val positionMs: Long?,
)
