package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.platform.formatDay
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

fun programmeTiming(p: Programme, now: Long): String {
    fun duration(ms: Long): String {
        // Negative spans show as 0 min. 95 minutes gives "1 h 35" and 125 gives "2 h 05".
        val minutes = (ms / 60_000L).coerceAtLeast(0L)
        return if (minutes >= 60L) {
            "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
        } else {
            "$minutes min"
        }
    }
    // The on-air check runs first, so a programme with start ≤ now is never reported as upcoming.
    val status = when {
        p.isOnAir(now) -> "en cours, reste ${duration(p.stop - now)}"
        p.start > now -> "dans ${duration(p.start - now)}"
        else -> "terminé"
    }
    return "${formatClock(p.start)} – ${formatClock(p.stop)} · ${duration(p.stop - p.start)} · $status"
}

// Tries the three best-ranked variants in turn and returns the first non-empty EPG, sorted by start.
private suspend fun loadProgrammes(model: BrowserModel, group: ChannelGroup): List<Programme> {
    for (variant in group.variants.sortedByDescending { it.rank }.take(3)) {
        // The Throwable catch below would also swallow coroutine cancellation, so
        // CancellationException is rethrown first; any other failure counts as an empty EPG and
        // the next variant is tried.
        val list = try {
            model.provider.epg(variant.channel)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        if (list.isNotEmpty()) return list.sortedBy { it.start }
    }
    return emptyList()
}

@Composable
private fun TimeRuler(model: BrowserModel, metrics: GuideMetrics, modifier: Modifier) {
    // One mark every 30 minutes across the whole guide span.
    val marks = remember(metrics.minStart, metrics.maxStart, metrics.spanMs) {
        // The range runs one extra 30-minute step (1 800 000 ms) past the last start plus span, so
        // a mark still exists at the right edge.
        val end = metrics.maxStart + metrics.spanMs + 1_800_000L
        generateSequence(metrics.minStart) { it + 1_800_000L }.takeWhile { it <= end }.toList()
    }
    Layout(
        content = {
            marks.forEach { mark ->
                val clock = formatClock(mark)
                // Midnight marks show the day instead of the time.
                Text(
                    if (clock == "00:00") formatDay(mark) else clock,
                    color = if (clock == "00:00") Cm.cyan else Cm.textMuted,
                    maxLines = 1,
                    style = monoLabel,
                )
            }
        },
        modifier = modifier.clipToBounds(),
        measurePolicy = remember(metrics, model, marks) {
            MeasurePolicy { measurables, constraints ->
                val viewStart = model.guideViewStart
                // Labels are measured unbounded so each keeps its natural width even when it sits
                // partly outside the ruler.
                val placeables = measurables.map { it.measure(Constraints()) }
                val height = constraints.maxHeight
                layout(constraints.maxWidth, height) {
                    placeables.forEachIndexed { index, placeable ->
                        val x = metrics.x(marks[index], viewStart).roundToInt()
                        // Only labels at least partly inside the ruler are placed; the rest stay
                        // measured but unplaced.
                        if (x > -placeable.width && x < constraints.maxWidth) {
                            placeable.place(x + 6, (height - placeable.height) / 2)
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun NowLine(model: BrowserModel, metrics: GuideMetrics, now: Long, xOffset: Int, width: Float) {
    val x = metrics.x(now, model.guideViewStart)
    // Nothing is drawn when the current time lies outside the visible width.
    if (x < 0f || x > width) return
    Box(
        Modifier
            .offset { IntOffset(xOffset + x.roundToInt(), 0) }
            .width(2.dp)
            .fillMaxHeight()
            .background(Cm.cyan.copy(alpha = 0.9f)),
    )
}
