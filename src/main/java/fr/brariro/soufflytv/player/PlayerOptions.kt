package fr.brariro.soufflytv.player

/** Format de l'image. */
enum class AspectMode(val label: String) {
    FIT("Adapté"),
    WIDE("Étiré"),
    ZOOM("Zoom"),
}

/** Taille du tampon de lecture. */
enum class BufferMode(val label: String) {
    LOW("Faible"),
    NORMAL("Normal"),
    HIGH("Élevé"),
}
