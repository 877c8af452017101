package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source

// Wrappers that re-invoke the guide's composables with their arguments.

@Composable
private fun guideDetailContentRestart(
    scope: RowScope,
    model: BrowserModel,
    group: ChannelGroup,
    selectedId: Long?,
    nowMillis: Long,
    focused: Boolean,
    onProgrammeSelected: (Programme) -> Unit,
) {
    // GuideDetailContent runs with RowScope as its receiver, so callers must pass the scope of an
    // enclosing Row. It cannot be invoked without one.
    scope.GuideDetailContent(model, group, selectedId, nowMillis, focused, onProgrammeSelected)
}

@Composable
private fun guideHeaderRestart(
    model: BrowserModel,
    startMillis: Long,
    nowMillis: Long,
    isLive: Boolean,
) {
    // startMillis and nowMillis are both Long and rely on position alone.
    GuideHeader(model, startMillis, nowMillis, isLive)
}

@Composable
private fun guidePageRestart(
    state: AppState,
    source: Source,
    model: BrowserModel,
    modifier: Modifier,
    isLive: Boolean,
) {
    GuidePage(state, source, model, modifier, isLive)
}

@Composable
private fun guideRowRestart(
    model: BrowserModel,
    group: ChannelGroup,
    index: Int,
    metrics: GuideMetrics,
    focusKey: Long,
    requester: FocusRequester,
    onFocus: (Programme) -> Unit,
    onProgrammeClick: (Programme) -> Unit,
    onProgrammeLongClick: (Programme) -> Unit,
    onProgrammeHold: (Programme) -> Unit,
) {
    // The four Programme callbacks share one type, so their order here must match GuideRow's
    // parameters exactly.
    GuideRow(model, group, index, metrics, focusKey, requester, onFocus, onProgrammeClick, onProgrammeLongClick, onProgrammeHold)
}

@Composable
private fun NowLineRestart(
    model: BrowserModel,
    metrics: GuideMetrics,
    nowMillis: Long,
    lane: Int,
    widthDp: Float,
) {
    NowLine(model, metrics, nowMillis, lane, widthDp)
}

@Composable
private fun nowLineRestartAlt(
    model: BrowserModel,
    metrics: GuideMetrics,
    nowMillis: Long,
    lane: Int,
    widthDp: Float,
) {
    NowLine(model, metrics, nowMillis, lane, widthDp)
}

@Composable
private fun programmeActionsRestart(
    state: AppState,
    source: Source,
    group: ChannelGroup,
    programme: Programme,
    onPlay: () -> Unit,
    onRecord: (Programme) -> Unit,
    onRemind: (Programme) -> Unit,
) {
    // onRecord and onRemind share one type and would swap silently if reordered.
    ProgrammeActions(state, source, group, programme, onPlay, onRecord, onRemind)
}

@Composable
private fun programmeCellRestart(
    programme: Programme,
    startMillis: Long,
    isSelected: Boolean,
    isLive: Boolean,
    onClick: () -> Unit,
    isFocused: Boolean,
    spanProvider: () -> Int,
    modifier: Modifier,
    onLongClick: () -> Unit,
) {
    // Arguments are positional. isSelected and isLive are both Boolean, and onClick and
    // onLongClick are both () -> Unit, so a swapped order still compiles.
    ProgrammeCell(programme, startMillis, isSelected, isLive, onClick, isFocused, spanProvider, modifier, onLongClick)
}

@Composable
private fun qualityChooserRestart(
    group: ChannelGroup, quality: String, label: String,
    onDismiss: () -> Unit, onSelect: (ChannelVariant) -> Unit,
) {
    // quality and label are both String and rely on position alone.
    QualityChooser(group, quality, label, onDismiss, onSelect)
}

@Composable
private fun timeRulerRestart(model: BrowserModel, metrics: GuideMetrics, modifier: Modifier) {
    TimeRuler(model, metrics, modifier)
}
