package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

/**
 * Moves the view only when the programme is near an edge, and always keeps the start within
 * minStart..maxStart. Example: view 20:00 with a 2 h span ends at 22:00, so a programme starting
 * at 21:40 (after 21:30) moves the view to 21:00.
 */
private fun guideRowReveal(m: BrowserModel, metrics: GuideMetrics, p: Programme) {
    val windowEnd = m.guideViewStart + metrics.spanMs
    when {
        // Starts within the last half-hour of the view: start the view one half-hour before it.
        p.start > windowEnd - HALF_HOUR_MS -> {
            m.guideViewStart = (floorHalfHour(p.start) - HALF_HOUR_MS).coerceIn(metrics.minStart, metrics.maxStart)
        }
        // Ends within the first half-hour of the view: start the view at its half-hour.
        p.stop < m.guideViewStart + HALF_HOUR_MS -> {
            m.guideViewStart = floorHalfHour(p.start).coerceIn(metrics.minStart, metrics.maxStart)
        }
    }
}

// Focusing a row only records the selection, without scrolling.
private fun guideRowFocusChanged(
    reportFocusToParent: Boolean,
    onRowFocusChanged: (Boolean) -> Unit,
    m: BrowserModel,
    group: ChannelGroup,
    focus: FocusState,
) {
    // The parent hears both focus gain and loss. The selection changes only on gain, so losing
    // focus keeps the last selection.
    if (reportFocusToParent) onRowFocusChanged(focus.isFocused)
    if (focus.isFocused) {
        m.guideSelection = GuideSelection(group.key, null)
    }
}

private fun guideRowFocusChangedAt(
    reportFocusToParent: Boolean,
    onRowFocusChanged: (Boolean) -> Unit,
    m: BrowserModel,
    group: ChannelGroup,
    programme: Programme,
    metrics: GuideMetrics,
    focus: FocusState,
) {
    if (reportFocusToParent) onRowFocusChanged(focus.isFocused)
    if (focus.isFocused) {
        // The selection is keyed by start time, which is what the click handler compares against.
        m.guideSelection = GuideSelection(group.key, programme.start)
        // Scroll the view when the programme sits near one of its edges.
        guideRowReveal(m, metrics, programme)
    }
}

private fun guideRowClickAt(
    selected: GuideSelection?,
    group: ChannelGroup,
    programme: Programme,
    openCurrentOnFirstClick: Boolean,
    onSelectProgramme: (Programme) -> Unit,
    m: BrowserModel,
) {
    // A null selection, or a row-only selection with a null start, never matches. So a first click
    // only selects, and a second click on the same programme opens it.
    val isSelected = selected?.groupKey == group.key && selected.start == programme.start
    if (openCurrentOnFirstClick || isSelected) {
        onSelectProgramme(programme)
    } else {
        m.guideSelection = GuideSelection(group.key, programme.start)
    }
}

@Composable
private fun ProgrammeCell(
    p: Programme,
    nowMs: Long,
    isRecorded: Boolean,
    hasReminder: Boolean,
    onClick: () -> Unit,
    isSelectedCell: Boolean,
    offsetXProvider: () -> Int,
    modifier: Modifier,
    onLongClick: (() -> Unit)?,
) {
    val onAir = p.isOnAir(nowMs)
    // A programme ending exactly at nowMs already counts as past.
    val isPast = p.stop <= nowMs
    val shape = RoundedCornerShape(6.dp)
    Box(
        modifier = modifier
            .padding(end = 2.dp, bottom = 2.dp)
            .background(when { onAir -> Cm.surfaceHigher; isPast -> Cm.surface.copy(alpha = 0.45f); else -> Cm.surface }, shape)
            .then(if (isSelectedCell) Modifier.border(2.dp, Cm.cyan, shape) else Modifier)
            .tvClickable(shape = shape, onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The text is shifted horizontally by the caller-provided offset.
        Column(
            modifier = Modifier
                .offset { IntOffset(offsetXProvider(), 0) }
                .padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The replay prefix takes precedence over the reminder prefix.
            val titleText = when {
                isRecorded -> "\u27F2 ${p.title}"
                hasReminder -> "\u23F0 ${p.title}"
                else -> p.title
            }
            Text(
                titleText,
                color = if (isPast && !isRecorded) Cm.textMuted else Cm.text,
                fontSize = 13.sp,
                fontWeight = if (onAir) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val timeLabel = "${formatClock(p.start)} – ${formatClock(p.stop)}" + if (isRecorded) " · replay" else ""
            Text(
                timeLabel,
                // Replays are shown in cyan like on-air programmes.
                color = if (onAir || isRecorded) Cm.cyan else Cm.textMuted,
                maxLines = 1,
                style = monoLabel,
            )
        }
        if (onAir) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(p.progress(nowMs)).height(3.dp).background(Cm.cyan))
        }
    }
}
