/*
 * A timed broadcast slot that reports whether it is airing at an instant.
 */
package fr.brariro.soufflytv.model

import kotlin.ranges.coerceIn

data class Programme(
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String? = null,
    val id: String? = null,
) {
    /**
     * The end is exclusive, so at now == stop it is no longer on air.
     */
    fun isOnAir(now: Long): Boolean = now >= start && now < stop

    /** Avancement (0..1) du programme à l'instant [now]. */
    fun progress(now: Long): Float {
        // Zero or negative length yields 0 instead of dividing by zero; e.g. start 100, stop 200,
        // now 150 gives 0.5.
        if (stop <= start) return 0f
        return ((now - start).toFloat() / (stop - start)).coerceIn(0f, 1f)
    }
}
