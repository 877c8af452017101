/*
 * Shared EPG offset and refresh interval, marked @Volatile for reads across threads.
 */
package fr.brariro.soufflytv.data

/** Réglages EPG globaux. */
object EpgPrefs {
    @Volatile var offsetMs: Long = 0L
    @Volatile var refreshMs: Long = 6L * HOUR_MS
}
