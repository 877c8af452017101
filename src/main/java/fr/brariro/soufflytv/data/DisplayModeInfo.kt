package fr.brariro.soufflytv.data

/**
 * Un mode d'affichage proposé par l'appareil.
 */
data class DisplayModeInfo(
    /** Identifiant du mode d'affichage. */
    val id: Int,
    val width: Int,
    val height: Int,
    val refreshRate: Float,
)
