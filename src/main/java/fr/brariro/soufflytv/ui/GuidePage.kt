/*
 * Renders the TV guide screen: a header that moves the viewed start time, category chips, a detail
 * strip, a time grid of channel rows with a now line, and popup menus for programme actions and
 * quality. GuidePage derives a start window from the clock, and every time move, whether from
 * header buttons or a horizontal drag, writes model.guideViewStart clamped into that window. The
 * chosen programme and pending quality choice live in remembered MutableState holders that are
 * handed to the rows and handlers, and setting one opens its menu. GuideMetrics bundles the
 * pixel-per-minute scale shared by the ruler, the rows and the now line.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.model.SourceType
import fr.brariro.soufflytv.platform.formatDay
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm
import kotlin.math.roundToInt

/**
 * Écran du guide : en-tête, sélecteur de catégorie, bandeau de détail, grille des chaînes dans le
 * temps avec la ligne "maintenant", puis les menus d'action et de qualité.
 */
@Composable
fun GuidePage(
    state: AppState,
    source: Source,
    model: BrowserModel,
    modifier: Modifier,
    compact: Boolean,
) {
    val now = rememberGuideClock()
    // The earliest start is 2 hours (7,200,000 ms) before floorHalfHour(now) and the latest is 30
    // hours (108,000,000 ms) after it; both recompute whenever now changes, so the window follows
    // the clock.
    val minStart = floorHalfHour(now) - 7_200_000L
    val latest = floorHalfHour(now) + 108_000_000L
    // Choix de qualité en attente, et programme dont on affiche les actions.
    val choiceState = remember { mutableStateOf<GuideChoice?>(null) }
    // The delegated var is only a local view; the state object itself goes to GuideGroupRow and
    // the variant handlers so they can read or set it too.
    var choice by choiceState
    val actionItemState = remember { mutableStateOf<Pair<ChannelGroup, Programme>?>(null) }
    var actionItem by actionItemState

    // Runs once each time the page enters composition. A start of 0 means unset, and a start older
    // than minStart is stale from an earlier visit; both are reset from a fresh nowMillis() read.
    LaunchedEffect(Unit) {
        model.prepareGuide()
        if (model.guideViewStart == 0L || model.guideViewStart < minStart) {
            model.guideViewStart = floorHalfHour(nowMillis())
        }
    }
    val firstFocus = remember { FocusRequester() }
    val hasFocusState = remember { mutableStateOf(false) }
    var hasFocus by hasFocusState
    // The focus keys are the model's content token and whether any groups exist, so focus is
    // re-evaluated when rows first appear; hasFocus is passed as a lambda so the current value is
    // read.
    KeepFocus(firstFocus, arrayOf<Any?>(model.contentFocusToken, model.guideGroups.isNotEmpty()), { hasFocus })
    // Lets the model send focus back to the first row. The callback is cleared on dispose so the
    // model does not keep a requester from a page that has left composition.
    DisposableEffect(model) {
        model.onLeaveContent = { firstFocus.requestFocusSafe() }
        onDispose { model.onLeaveContent = null }
    }

    Column(modifier = modifier) {
        GuideHeader(model, minStart, latest, compact)
        // Sélecteur de catégorie dédié.
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val guideCategories = model.guideCategories
            items(guideCategories, key = { it.id }) { category -> GuideCategoryChip(category, model) }
        }
        // Bandeau de détail au-dessus de la grille.
        val selected = model.guideSelection
        // This is null when nothing is selected or when the selected group is no longer in the
        // current list, for example after a category change.
        val detailGroup = selected?.let { sel -> model.guideGroups.firstOrNull { it.key == sel.groupKey } }
        val detailStart = selected?.start
        // Pas de clic sur un programme en navigation à distance, ni sans chaîne sélectionnée.
        val onProgrammeClick: ((Programme?) -> Unit)? = if (remoteNavigation()) {
            null
        } else {
            // Clicks with a null programme are ignored. A real one stores the pair, which opens
            // ProgrammeActions at the bottom of the page.
            detailGroup?.let { dg ->
                { p: Programme? -> if (p != null) actionItem = dg to p }
            }
        }
        GuideDetail(model, detailGroup, detailStart, now, compact, onProgrammeClick)

        val density = LocalDensity.current
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val gutter = if (compact) 3.dp else 5.dp
            val labelWidth = if (compact) 92.dp else 210.dp
            val gutterPx = with(density) { gutter.toPx() }
            // Grid width is the box width minus the label column, kept at least 1 px so the
            // visible duration below stays positive on very narrow layouts.
            val gridWidthPx = (constraints.maxWidth - with(density) { labelWidth.toPx() }).coerceAtLeast(1f)
            val step = if (compact) 58.dp else 64.dp   // hauteur de ligne
            // Durée visible de la grille, en ms : gutterPx pixels par minute.
            val metrics = GuideMetrics(
                gutter, labelWidth, step, gutterPx,
                (gridWidthPx / gutterPx * MINUTE).toLong(), minStart, latest,
            )

            // Glisser horizontalement sur la grille = scroller la TIMELINE en X (avance/recule dans
            // le temps) ; l'axe vertical reste à LazyColumn (liste de chaînes). Un grab-drag mappe
            // 1 px de glissé = 1 px de contenu : dt_ms = dx / gutterPx * 60000 ; on RETIRE dt au
            // début de vue — glisser vers la gauche (dx<0) fait avancer, vers la droite recule.
            val dragState = rememberDraggableState { dx ->
                val dtMs = (dx / gutterPx * 60_000f).toLong()
                // Example: dx = -30 px with gutterPx = 10 gives dtMs = -180,000, so the start
                // moves 3 minutes later, still clamped to [minStart, latest].
                model.guideViewStart = (model.guideViewStart - dtMs).coerceIn(minStart, latest)
            }
            // The drag covers the whole column, label area included, and only claims horizontal
            // motion, so vertical scrolling still reaches the LazyColumn.
            Column(Modifier.fillMaxSize().draggable(dragState, Orientation.Horizontal)) {
                // En-tête : espace sous les libellés de chaîne, puis repères horaires.
                Row(Modifier.fillMaxWidth().height(26.dp)) {
                    Spacer(Modifier.width(labelWidth))
                    TimeRuler(model, metrics, Modifier.weight(1f).fillMaxHeight())
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Cm.cyan.copy(alpha = 0.35f)))
                val gerror = model.guideError
                // Branch order matters: the loading and error states show only when there are no
                // groups, so existing rows stay visible during a reload or after a failed one.
                when {
                    model.guideGroups.isEmpty() && model.guideLoading -> LoadingBox("Chargement du guide…")
                    gerror != null && model.guideGroups.isEmpty() -> EmptyHint(gerror)
                    model.guideGroups.isEmpty() -> EmptyHint(
                        if (model.guideCategory?.id == "__fav__") "Aucune chaîne en favori : choisis un autre groupe en haut."
                        else "Aucune chaîne dans ce groupe.",
                    )
                    else -> {
                        val guideListState = model.guideListState
                        // The list state comes from the model rather than being remembered here,
                        // so the scroll position follows the model and not this composable.
                        LazyColumn(Modifier.fillMaxSize(), state = guideListState) {
                            val guideGroups = model.guideGroups
                            // Rows are keyed by group key, and each one gets the full list, its
                            // index and the shared focus, action and choice state holders.
                            itemsIndexed(guideGroups, key = { _, g -> g.key }) { idx, _ ->
                                GuideGroupRow(guideGroups, idx, model, metrics, now, firstFocus, state, source, hasFocusState, actionItemState, choiceState)
                            }
                        }
                    }
                }
            }
            // The now line is drawn after the column inside the same box, so it sits on top of the
            // grid, offset by the label width in whole pixels.
            val labelPx = with(density) { labelWidth.toPx() }.roundToInt()
            NowLine(model, metrics, now, labelPx, gridWidthPx)
        }
    }

    // Menu d'actions du programme choisi.
    actionItem?.let { (sel, prog) ->
        ProgrammeActions(state, source, sel, prog,
            onDismiss = { actionItem = null },
            onChooseGroupVariant = { v -> onPendingLiveVariant(state, source, model, sel, actionItemState, v) },
            onChooseProgrammeVariant = { v -> onPendingReplayVariant(state, source, prog, actionItemState, v) },
        )
    }

    // A choice that carries a programme is titled as a replay with its title; otherwise the
    // generic quality prompt is shown.
    choice?.let { ch ->
        QualityChooser(
            ch.group, state.settings.value.preferredQuality,
            ch.programme?.let { "Replay : ${it.title}" } ?: "Choisis la qualité",
            onDismiss = { choice = null },
            // A replay choice plays the past programme, a live one the whole lineup in that quality.
            onChoose = { v -> onGuideChoiceVariant(state, ch, source, model, choiceState, v) },
        )
    }
}

// Guide header: title, current day and buttons that move the guide's start time.
@Composable
private fun GuideHeader(
    model: BrowserModel,
    minStart: Long,
    maxStart: Long,
    compact: Boolean
) {
    // Moves the guide's start time by delta, kept within [minStart, maxStart].
    fun shift(delta: Long) {
        // Example: a start 30 minutes after minStart shifted by -1 h clamps to minStart. GuidePage
        // passes latest as maxStart.
        model.guideViewStart = (model.guideViewStart + delta).coerceIn(minStart, maxStart)
    }

    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 12.dp, top = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            AppIcons.guide,
            null,
            Modifier.size(26.dp),
            tint = Cm.cyan
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Guide TV",
                color = Cm.text,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // When the start is unset (0 or negative), the day label falls back to the current
            // time.
            val startForLabel: Long = model.guideViewStart.takeIf { l -> l > 0L } ?: nowMillis()
            Text(formatDay(startForLabel), color = Cm.textMuted, fontSize = 13.sp)
        }
        // shift captures model, minStart and maxStart, so the lambda is remembered on exactly
        // those keys and is rebuilt with fresh bounds when the clock moves minStart.
        val onMinus1h: () -> Unit = remember(
            model,
            minStart,
            maxStart
        ) {
            {
                shift(-60L * 60L * 1000L)
            }
        }
        OutlinedButton(
            onClick = onMinus1h,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) {
            Text(if (compact) "‹" else "‹ 1 h", color = Cm.text)
        }
        Spacer(Modifier.width(6.dp))
        // Unlike the shift buttons, this handler is not clamped; it reads the clock at click time
        // instead of using the page's now value.
        val rememberedValue = remember(model) {
            {
                model.guideViewStart = floorHalfHour(nowMillis())
            }
        }
        OutlinedButton(
            onClick = rememberedValue,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 10.dp),
            content = {
                Text("Maintenant", color = Cm.text)
            }
        )
        Spacer(Modifier.width(6.dp))
        val onPlus1h: () -> Unit = remember(
            model,
            minStart,
            maxStart
        ) {
            {
                // 60 × 60 × 1000 = 3,600,000 ms, one hour forward, clamped by shift to maxStart.
                shift(60L * 60L * 1000L)
            }
        }
        OutlinedButton(
            onClick = onPlus1h,
            modifier = Modifier.height(36.dp),
            contentPadding = PaddingValues(horizontal = 10.dp)
        ) {
            Text(if (compact) "›" else "1 h ›", color = Cm.text)
        }
    }
}
