package fr.brariro.soufflytv.data

// Couleurs de focus proposées, avec leur libellé et leur valeur ARGB.
enum class FocusColor(val label: String, val argb: Long) {
    /**
     * Values are 0xAARRGGBB with full alpha, so every colour is opaque.
     */
    YELLOW("Jaune", 0xFFFFD600L),
    ORANGE("Orange", 0xFFFF9100L),
    WHITE("Blanc", 0xFFFFFFFFL),
    CYAN("Cyan", 0xFF00D4ECL),
}
