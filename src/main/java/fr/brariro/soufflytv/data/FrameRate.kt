package fr.brariro.soufflytv.data

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Détermine si le rafraîchissement du mode est un multiple (1x, 2x, 3x, 4x) de [fps] dans une
 * tolérance de 3 %.
 * Retourne la multiplicité et l'erreur relative, ou null si pas de match.
 */
private fun fit(fps: Float, mode: DisplayModeInfo): Pair<Int, Float>? {
    // n is the nearest whole multiple; e.g. 48 Hz for 23.976 fps gives n = 2, err = 0.024.
    val n = (mode.refreshRate / fps).roundToInt()
    if (n !in 1..4) return null
    val err = abs(mode.refreshRate - n * fps) / n
    return if (err < 0.03f) n to err else null
}

/**
 * Choisit le mode d'affichage de même résolution qui matche le mieux [fps].
 * Null si [fps] est hors plage, si le mode actuel convient déjà, ou si rien ne convient.
 */
fun chooseDisplayMode(
    fps: Float,
    current: DisplayModeInfo,
    modes: List<DisplayModeInfo>,
): DisplayModeInfo? {
    if (fps < 10f || fps > 121f) return null
    if (fit(fps, current) != null) return null

    val sameSize = modes.filter { it.width == current.width && it.height == current.height }
    return sameSize
        .mapNotNull { m -> fit(fps, m)?.let { (n, err) -> Triple(m, n, err) } }
        .minWithOrNull(
            compareBy(
                { if (it.first.refreshRate < 40f && fps !in 23f..24.5f) 1 else 0 }, // mode < 40 Hz pénalisé hors contenu ~24 fps
                { it.second },   // multiplicité
                { it.third },    // erreur de match
            )
        )?.first
}

/**
 * Estime la cadence depuis les temps de présentation des frames (en μs). Renvoie la cadence
 * standard la plus proche, ou null si pas assez d'échantillons ou trop loin d'une cadence standard.
 */
fun estimateFrameRate(frameTimesUs: List<Long>): Float? {
    if (frameTimesUs.size < 12) return null
    // Sorting first keeps deltas positive; duplicate timestamps give 0 and fall outside the
    // filter.
    val deltas = frameTimesUs.sorted().zipWithNext { a, b -> b - a }
        .filter { it in 5_000L..100_000L }                // 5 to 100 ms (10 to 200 fps range)
    if (deltas.size < 10) return null
    // Upper median for even counts, so a few outlying gaps don't move the estimate.
    val medianUs = deltas.sorted()[deltas.size / 2]
    val measured = 1_000_000f / medianUs
    val standards = listOf(23.976f, 24f, 25f, 29.97f, 30f, 50f, 59.94f, 60f)
    val closest = standards.minByOrNull { abs(it - measured) } ?: return null
    // Example: a 40,000 µs median measures 25 fps and returns 25f.
    return if (abs(closest - measured) < 0.6f) closest else null
}
