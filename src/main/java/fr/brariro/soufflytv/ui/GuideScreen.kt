package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.platform.nowMillis
import kotlinx.coroutines.delay

private const val HALF_HOUR = 30 * MINUTE
private const val MINUTE = 60_000L

/**
 * Rounds down to a half-hour boundary of epoch time, so 2_500_000 ms gives 1_800_000.
 */
private fun floorHalfHour(ms: Long) = (ms / HALF_HOUR) * HALF_HOUR

// Current time in milliseconds, refreshed every 30 seconds.
@Composable
private fun rememberGuideClock(): Long {
    val now = remember { mutableLongStateOf(nowMillis()) }
    // Keyed on Unit, so one loop starts on entering composition and is cancelled on leaving it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            updateGuideClock(now, nowMillis())
        }
    }
    // Reading the state here makes callers recompose on each tick.
    return readGuideClock(now)
}

private fun readGuideClock(now: MutableLongState) = now.longValue

private fun updateGuideClock(now: MutableLongState, value: Long) {
    now.longValue = value
}
