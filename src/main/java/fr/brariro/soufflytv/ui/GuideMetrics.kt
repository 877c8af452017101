/*
 * Holds sizes and time bounds for laying out a programme guide.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.ui.unit.Dp

internal class GuideMetrics(
    val minuteWidth: Dp,
    val channelWidth: Dp,
    val rowHeight: Dp,
    val pxPerMinute: Float,
    val spanMs: Long,
    val minStart: Long,
    val maxStart: Long,
) {
    /**
     * Minutes after viewStart times pxPerMinute: 90 seconds at 4 px per minute gives 6f, and
     * earlier times give negative values.
     */
    fun x(
        time: Long,
        viewStart: Long,
    ): Float = (time - viewStart) / 60_000f * pxPerMinute
}
