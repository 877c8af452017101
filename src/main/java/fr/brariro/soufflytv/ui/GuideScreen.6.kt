package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.isReplayable
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlin.math.roundToInt

// Une ligne du guide : colonne chaîne puis bande des programmes.
@Composable
private fun GuideRow(
    model: BrowserModel,
    group: ChannelGroup,
    index: Int,
    metrics: GuideMetrics,
    now: Long,
    requester: FocusRequester,
    onFocus: (Boolean) -> Unit,
    onChannelClick: (Programme?) -> Unit,
    onProgrammeClick: (Programme) -> Unit,
    isRecordable: (Programme) -> Boolean,
) {
    // Starts empty and reloads whenever the channel group or the EPG version changes, so until the
    // first load ends the row shows "Pas de programme".
    val programmes by produceState(initialValue = emptyList<Programme>(), key1 = group.key, key2 = model.epgVersion) {
        value = loadProgrammes(model, group)
    }
    // Keeps programmes overlapping the scrollable window. For example, a programme ending 10
    // minutes after minStart is kept even though it started earlier.
    val visible = remember(programmes, metrics.minStart) {
        programmes.filter {
            it.stop > metrics.minStart && it.start < metrics.maxStart + metrics.spanMs
        }
    }

    // One requester per visible cell, in the same order as visible. The key handler moves focus by
    // index, so this list must be rebuilt whenever visible changes.
    val cellFocusRequesters = remember(visible) { visible.map { FocusRequester() } }
    val selection = model.guideSelection
    val remoteNavigation = remoteNavigation()
    // For a cell selected on this row, the exact start is matched first, then the on-air cell,
    // else null. With no selection, only the first row claims a cell: the on-air one, or index 0.
    val activeIndex = when {
        selection?.groupKey == group.key && selection.start != null ->
            visible.indexOfFirst { it.start == selection.start }
                .takeIf { it >= 0 }
                ?: visible.indexOfFirst { it.isOnAir(now) }.takeIf { it >= 0 }

        selection == null && index == 0 && visible.isNotEmpty() ->
            visible.indexOfFirst { it.isOnAir(now) }.takeIf { it >= 0 } ?: 0

        else -> null
    }
    // The channel column takes the row requester when the channel itself is selected. It also
    // takes it on the first row with no selection when no cell can, which only happens when
    // visible is empty.
    val focusOnBody = (selection?.groupKey == group.key && selection.start == null) ||
        (activeIndex == null && selection == null && index == 0)
    val shape = RoundedCornerShape(6.dp)
    val currentFocusChanged = remember(focusOnBody, onFocus, model, group) {
        { focusState: FocusState -> rowFocusChanged(focusOnBody, onFocus, model, group, focusState) }
    }
    // The channel click only acts once the channel column is the current selection.
    val channelSelected = selection?.groupKey == group.key && selection.start == null

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(metrics.rowHeight)
    ) {
        // Colonne chaîne : cliquable pour passer sur la chaîne du direct.
        Row(
            modifier = Modifier
                .width(metrics.channelWidth)
                .fillMaxHeight()
                .padding(end = 2.dp, bottom = 2.dp)
                .then(if (focusOnBody) Modifier.focusRequester(requester) else Modifier)
                .onFocusChanged(currentFocusChanged)
                .tvClickable(enabled = channelSelected, shape = shape, onClick = { onChannelClick(null) })
                .background(Cm.surface)
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Colonne étroite : logo + nom sur deux lignes.
            // Colonne large : logo + nom + versions.
            ChannelLogo(
                group.main.logo,
                group.name,
                if (metrics.channelWidth < 120.dp) 34.dp else 40.dp,
            )
            // 120 dp is the same threshold that picks the logo size above. Keep both in step.
            if (metrics.channelWidth >= 120.dp) {
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        group.name,
                        color = Cm.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (group.variants.size > 1) {
                        // "HD · HD-AAC" si ça tient, sinon "4 versions".
                        val qualities =
                            group.variants.joinToString(" · ") { it.quality.substringBefore(' ') }
                        // Only the first word of each quality is kept. The joined text shows while
                        // it fits in 28 characters, for example "HD · HD-AAC" is 11. Otherwise the
                        // variant count is shown.
                        Text(
                            if (qualities.length <= 28) qualities
                            else "${group.variants.size} versions",
                            color = Cm.cyan,
                            maxLines = 1,
                            style = monoLabel,
                        )
                    }
                }
            } else {
                Spacer(Modifier.width(6.dp))
                Text(
                    group.name,
                    color = Cm.text,
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Bande des programmes : positionnés par minutes écoulées.
        Layout(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clipToBounds(),
            content = {
                if (visible.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .padding(end = 2.dp, bottom = 2.dp)
                            .background(
                                Cm.surface.copy(alpha = 0.5f),
                                RoundedCornerShape(6.dp)
                            )
                            .tvClickable(shape = RoundedCornerShape(6.dp), onClick = {
                                onChannelClick(null)
                            })
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text("Pas de programme", color = Cm.textMuted, fontSize = 13.sp, maxLines = 1)
                    }
                }
                visible.forEachIndexed { programmeIndex, programme ->
                    val focused = activeIndex == programmeIndex
                    // Replay only applies to programmes that have ended, and recording only to
                    // programmes not yet started.
                    val replayable = programme.stop <= now &&
                        group.variants.any { it.channel.isReplayable(programme, now) }
                    val recordable = programme.start > now && isRecordable(programme)
                    val onProgrammeClickItem = remember(onProgrammeClick, programme) {
                        { onProgrammeClick(programme) }
                    }
                    val onSelected = selection?.groupKey == group.key && selection.start == programme.start
                    // A lambda, so it reads guideViewStart at call time rather than when
                    // remembered. It gives how far the view start lies past the programme start,
                    // clamped at 0. For example, 30 minutes at 4 px per minute gives 120 px.
                    val offsetPxProgramme = remember(model, programme, metrics) {
                        {
                            (((model.guideViewStart - programme.start) / 60_000f) *
                                    metrics.pxPerMinute).roundToInt()
                                .coerceAtLeast(0)
                        }
                    }
                    // Every cell has its own requester for key navigation. The row requester is
                    // attached only to the active cell, so requesting it lands there.
                    val modifier = Modifier
                        .focusRequester(cellFocusRequesters[programmeIndex])
                        .then(if (focused) Modifier.focusRequester(requester) else Modifier)
                    val currentProgrammeFocusChanged = remember(focused, onFocus, model, group, programme, metrics) {
                        { focusState: FocusState ->
                            cellFocusChanged(
                                focused,
                                onFocus,
                                model,
                                group,
                                programme,
                                metrics,
                                focusState
                            )
                        }
                    }
                    val onPreviewKeyEvent = remember(programme, onProgrammeClick, programmeIndex, visible, model, metrics, cellFocusRequesters) {
                        { event: KeyEvent -> rowPreviewKeyHandler(onProgrammeClick, programme, programmeIndex, visible, event, model, metrics, cellFocusRequesters) }
                    }
                    val currentSelected = remember(selection, group, programme, remoteNavigation, onChannelClick, model) {
                        { selectCell(selection, group, programme, remoteNavigation, onChannelClick, model) }
                    }
                    ProgrammeCell(
                        modifier = modifier.onFocusChanged(currentProgrammeFocusChanged).onPreviewKeyEvent(onPreviewKeyEvent),

                        programme = programme,
                        now = now,
                        replayable = replayable,
                        recordable = recordable,
                        onClick = onProgrammeClickItem,
                        focused = onSelected,
                        offsetPx = offsetPxProgramme,
                        onFocused = currentSelected,
                    )
                }
            }
        ) { measurables, constraints ->
            val offsetPx = model.guideViewStart
            // When visible is empty, the placeholder box is the only child and fills the whole
            // strip.
            if (visible.isEmpty()) {
                val placeable = measurables.first().measure(
                    Constraints.fixed(constraints.maxWidth, constraints.maxHeight)
                )
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(0, 0)
                }
            } else {
                // Children come in the same order as visible, one per programme, so
                // visible[measurableIndex] is the matching programme.
                val placeables = measurables.mapIndexed { measurableIndex, measurable ->
                    val programme = visible[measurableIndex]
                    // Width is duration in minutes times pxPerMinute. For example, 30 minutes at 4
                    // px per minute gives 120 px. Very short programmes still get 4 px, and the
                    // upper bound keeps fixed constraints in range.
                    val width = (((programme.stop - programme.start) / 60_000f) *
                            metrics.pxPerMinute)
                        .roundToInt()
                        .coerceIn(4, 200_000)
                    measurable.measure(
                        Constraints.fixed(width, constraints.maxHeight)
                    )
                }
                // Cells are placed from guideViewStart, and clipToBounds hides whatever falls
                // outside the strip.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeables.forEachIndexed { measurableIndex, placeable ->
                        placeable.place(
                            metrics.x(visible[measurableIndex].start, offsetPx).roundToInt(),
                            0
                        )
                    }
                }
            }
        }
    }
}
