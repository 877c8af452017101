package fr.brariro.soufflytv.player

/**
 * Une piste de sous-titres/audio.
 * [language] = code de langue de la piste (null si inconnu). [audioDescription] = la piste
 * est une audiodescription.
 */
data class TrackOption(
    val id: String,
    val label: String,
    val selected: Boolean,
    val language: String? = null,
    val audioDescription: Boolean = false,
)
