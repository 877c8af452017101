package fr.brariro.soufflytv.player

/** Format de l'image. */
enum class AspectMode(val label: String) {
    FIT("Adapté"),
    WIDE("Étiré"),
    ZOOM("Zoom");

    /** Le format suivant, en boucle. */
    fun next(): AspectMode = entries[(ordinal + 1) % entries.size]
}

/** Taille du tampon de lecture. */
enum class BufferMode(val label: String) {
    LOW("Faible"),
    NORMAL("Normal"),
    HIGH("Élevé"),
}

/** Réglages du lecteur pour un flux : direct ou non, tampon, fréquence d'image automatique. */
data class PlayerOptions(
    val live: Boolean,
    val buffer: BufferMode = BufferMode.NORMAL,
    val autoFrameRate: Boolean = false,
)
