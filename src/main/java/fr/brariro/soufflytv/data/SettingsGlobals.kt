/*
 * Pushes settings into global state: DNS mode, EPG offset, and refresh hours clamped to 1–48.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.platform.applyDnsMode

internal fun applyGlobals(s: Settings) {
    applyDnsMode(s.dns)
    EpgPrefs.offsetMs = s.epgOffsetMinutes * MINUTE_MS
    EpgPrefs.refreshMs = s.epgRefreshHours.coerceIn(1, 48) * HOUR_MS
}
