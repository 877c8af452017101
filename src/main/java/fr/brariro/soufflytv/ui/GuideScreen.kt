/*
 * Draws the TV programme guide and decides what playback each guide action starts. Each channel
 * row loads its EPG through the provider and places programme cells horizontally by time, relative
 * to model.guideViewStart; the time ruler and the now line use the same metrics. Focus changes and
 * clicks write a GuideSelection into the BrowserModel, and focusing a programme near an edge of
 * the view shifts guideViewStart by half-hours. Play requests go through guidePagePlay, which
 * either stores a pending (group, programme) pair or a GuideChoice in caller-owned MutableState,
 * or calls AppState.play directly. The variant callbacks clear the state they answer, save the
 * chosen quality as preferred, then play a replay or the whole lineup.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.data.Reminder
import fr.brariro.soufflytv.data.isReplayable
import fr.brariro.soufflytv.data.replayOf
import fr.brariro.soufflytv.data.variantFor
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.platform.formatDay
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Milliseconds per minute; HALF_HOUR is 1_800_000 ms, the guide's grid step.
 */
internal const val MINUTE = 60_000L
internal const val HALF_HOUR = 30 * MINUTE

/**
 * Long division drops the remainder, so 45 minutes (2_700_000 ms) becomes 1_800_000 ms, the start
 * of its half-hour.
 */
internal fun floorHalfHour(ms: Long) = (ms / HALF_HOUR) * HALF_HOUR

// Current time in milliseconds, refreshed every 30 seconds.
@Composable
internal fun rememberGuideClock(): Long {
    // remember keeps one state object across recompositions, and nowMillis() is read only when it
    // is first created.
    val now = remember { mutableLongStateOf(nowMillis()) }
    // Keyed on Unit, the loop starts once when the composable enters composition and is cancelled
    // when it leaves. delay is the cancellation point that ends the infinite loop.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            // Writing longValue invalidates every composable that read the clock, so the guide
            // recomposes about every 30 seconds.
            updateGuideClock(now, nowMillis())
        }
    }
    // The value is read during composition, so the caller subscribes to later updates.
    return readGuideClock(now)
}

internal fun readGuideClock(now: MutableLongState) = now.longValue

internal fun updateGuideClock(now: MutableLongState, value: Long) {
    now.longValue = value
}

/**
 * These getters and setters only read or write .value. A write recomposes whoever reads that
 * state, which is how the pending pair and the guide choice drive their dialogs' callers.
 */
internal fun guideChoiceOf(state: MutableState<GuideChoice?>): GuideChoice? = state.value

internal fun pendingPairOf(state: MutableState<Pair<ChannelGroup, Programme>?>): Pair<ChannelGroup, Programme>? =
    state.value

internal fun guideFlagOf(state: MutableState<Boolean>): Boolean = state.value

internal fun setGuideFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setGuideChoice(state: MutableState<GuideChoice?>, value: GuideChoice?) {
    state.value = value
}

internal fun setPendingPair(state: MutableState<Pair<ChannelGroup, Programme>?>, value: Pair<ChannelGroup, Programme>?) {
    state.value = value
}

/**
 * Must run inside a DisposableEffect. While active, model.enterContent moves focus to requester,
 * and onDispose sets it back to null so the model no longer reaches a requester that has left
 * composition.
 */
internal fun DisposableEffectScope.enterContentEffect(
    model: BrowserModel,
    requester: FocusRequester,
): DisposableEffectResult {
    model.enterContent = { requestEnterFocus(this, requester) }
    return onDispose { model.enterContent = null }
}

/**
 * requestFocus throws when the requester is not attached to any focusable node yet, and
 * runCatching turns that into false instead of a crash.
 */
internal fun requestEnterFocus(scope: DisposableEffectScope, requester: FocusRequester): Boolean =
    runCatching { requester.requestFocus() }.isSuccess

// Upcoming programmes, and finished ones with a replayable variant, open the programme picker;
// otherwise the group is played live, or a variant choice is shown when there are several.
internal fun guidePagePlay(
    model: BrowserModel,
    state: AppState,
    source: Source,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    guideChoice: MutableState<GuideChoice?>,
    group: ChannelGroup,
    programme: Programme?,
) {
    // indexOf gives -1 when the group is missing from guideGroups, so the index falls back to 0.
    val index = model.guideGroups.indexOf(group).coerceAtLeast(0)
    // Reads the time once, so every branch below compares against the same instant.
    val now = nowMillis()
    if (programme != null) {
        // Upcoming programme: store the pair and stop, whatever the number of variants. Example:
        // now 10:00, programme 11:00–12:00 gives a pending pair.
        if (programme.start > now) {
            setPendingPair(pendingPair, group to programme)
            return
        }
        // Finished programme with at least one variant that isReplayable accepts: also a pending
        // pair. Example: 08:00–09:00 at 10:00 with one replayable variant.
        if (programme.stop <= now && group.variants.any { isReplayable(it.channel, programme, now) }) {
            setPendingPair(pendingPair, group to programme)
            return
        }
    }
    if (programme != null && programme.stop <= now) {
        val replayable = group.variants.filter { isReplayable(it.channel, programme, now) }
        if (replayable.size > 1) {
            setGuideChoice(guideChoice, GuideChoice(group.copy(variants = replayable), index, programme))
            return
        }
        if (replayable.size == 1) {
            state.play(source, listOf(replayable.first().channel.replayOf(programme)), 0)
            return
        }
    }
    // Live path with several variants: a GuideChoice with a null programme, which
    // onGuideChoiceVariant treats as live.
    if (group.variants.size > 1) {
        setGuideChoice(guideChoice, GuideChoice(group, index, null))
        return
    }
    // Single-variant live path. first() assumes the group has at least one variant.
    startGuidePlayback(state, source, model, group.variants.first(), index)
}

internal fun onGuideProgrammeClick(
    group: ChannelGroup,
    model: BrowserModel,
    state: AppState,
    source: Source,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    guideChoice: MutableState<GuideChoice?>,
    programme: Programme?,
) {
    // Plain forwarder: the group comes first here, and the programme may be null to mean the
    // channel itself.
    guidePagePlay(model, state, source, pendingPair, guideChoice, group, programme)
}

internal fun onPendingLiveVariant(
    state: AppState,
    source: Source,
    model: BrowserModel,
    group: ChannelGroup,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    variant: ChannelVariant,
) {
    // Clearing the pending pair first resets the state that produced this callback, before
    // playback starts.
    setPendingPair(pendingPair, null)
    // Saves the picked quality, so later variantFor calls and the other lineup channels in
    // startGuidePlayback follow it.
    state.settings.update { it.copy(preferredQuality = variant.quality) }
    // The index is looked up again in the current guideGroups; a missing group falls back to 0.
    startGuidePlayback(state, source, model, variant, model.guideGroups.indexOf(group).coerceAtLeast(0))
}

internal fun onPendingReplayVariant(
    state: AppState,
    source: Source,
    programme: Programme,
    pendingPair: MutableState<Pair<ChannelGroup, Programme>?>,
    variant: ChannelVariant,
) {
    // Same order as the live case: clear the pair, save the quality, then play a one-item list
    // holding the replay of this programme.
    setPendingPair(pendingPair, null)
    state.settings.update { it.copy(preferredQuality = variant.quality) }
    state.play(source, listOf(variant.channel.replayOf(programme)), 0)
}

internal fun onGuideChoiceVariant(
    state: AppState,
    choice: GuideChoice,
    source: Source,
    model: BrowserModel,
    guideChoice: MutableState<GuideChoice?>,
    variant: ChannelVariant,
) {
    // The choice is cleared before acting on it. A non-null choice.programme comes from a replay
    // choice and plays that programme; null plays the live lineup at the stored index.
    setGuideChoice(guideChoice, null)
    state.settings.update { it.copy(preferredQuality = variant.quality) }
    val programme = choice.programme
    if (programme != null) {
        state.play(source, listOf(variant.channel.replayOf(programme)), 0)
    } else {
        startGuidePlayback(state, source, model, variant, choice.index)
    }
}

// Plays the whole guide lineup: the chosen variant at its index, the other groups in the same quality.
internal fun startGuidePlayback(
    state: AppState,
    source: Source,
    model: BrowserModel,
    variant: ChannelVariant,
    index: Int,
) {
    // The list runs parallel to guideGroups. Example: groups [A, B, C], index 1, variant B-HD
    // gives [A.variantFor("HD"), B-HD, C.variantFor("HD")], so zapping stays in one quality.
    val channels = model.guideGroups.mapIndexed { i, group ->
        if (i == index) variant.channel else group.variantFor(variant.quality).channel
    }
    // Clamps the start index to the list. With an empty lineup, (size - 1) is -1, which is raised
    // to 0 so coerceIn still gets a valid range.
    state.play(source, channels, index.coerceIn(0, (channels.size - 1).coerceAtLeast(0)))
}

// Draws the detail panel that shows the selected programme, or a hint when nothing is selected.
@Composable
internal fun GuideDetail(
    model: BrowserModel,
    group: ChannelGroup?,
    selectedId: Long?,
    timeMillis: Long,
    compact: Boolean,
    onProgrammeSelected: ((Programme?) -> Unit)?,
) {
    // The compact layout is shorter; GuideDetailContent also shrinks the logo and the synopsis
    // when compact.
    val height = if (compact) 104.dp else 128.dp
    Row(
        Modifier
            .fillMaxWidth()
            .height(height)
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .background(Cm.surface.copy(alpha = 0.8f), RoundedCornerShape(12.dp))
            .border(1.dp, Cm.outline, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without a group, shows a hint whose second sentence depends on remoteNavigation(): press
        // OK on a remote, or tap a second time on touch. This matches the first-click rule in
        // guideRowClickAt.
        if (group == null) {
            Text(
                text = "Choisis une émission dans la grille : son résumé s'affiche ici. " +
                    if (remoteNavigation()) "OK pour regarder la chaîne." else "Touche-la une seconde fois pour regarder la chaîne.",
                color = Cm.textMuted,
                fontSize = 14.sp,
            )
        } else {
            // GuideDetailContent is a RowScope extension, so its Column can take weight inside
            // this Row.
            GuideDetailContent(model, group, selectedId, timeMillis, compact, onProgrammeSelected)
        }
    }
}

@Composable
internal fun RowScope.GuideDetailContent(
    model: BrowserModel,
    group: ChannelGroup,
    selectedStart: Long?,
    now: Long,
    compact: Boolean,
    onPlay: ((Programme?) -> Unit)?,
) {
    // produceState restarts the loader whenever group.key or model.epgVersion changes. Until it
    // finishes, the list is empty and the "no programme information" text shows.
    val programmes by produceState(emptyList<Programme>(), group.key, model.epgVersion) {
        value = loadProgrammes(model, group)
    }
    // An exact start-time match on the selection wins. Otherwise the programme on air now is used,
    // and null when neither exists.
    val programme = selectedStart?.let { sel -> programmes.firstOrNull { it.start == sel } }
        ?: programmes.firstOrNull { it.isOnAir(now) }

    // Colonne chaîne : logo + nom de chaîne (mono cyan). « compact » réduit le logo
    // et limite le synopsis à une ligne.
    ChannelLogo(group.main.logo, group.name, size = if (compact) 44.dp else 60.dp)
    Spacer(Modifier.width(14.dp))
    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
        // Lists qualities only when there are several variants, e.g. "  ·  HD / SD".
        val variants = if (group.variants.size > 1) "  ·  " + group.variants.joinToString(" / ") { it.quality } else ""
        Text(
            text = group.name + variants,
            style = monoLabel, color = Cm.cyan, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (programme == null) {
            Text("Pas d'information de programme pour cette chaîne", color = Cm.textMuted, fontSize = 14.sp)
        } else {
            Text(
                programme.title, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.Bold,
                color = Cm.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // Horaire + éventuelle pastille de replay, sur la ligne méta.
            val replayable = programme.stop <= now &&
                group.variants.any { isReplayable(it.channel, programme, now) }
            // Builds one meta line from programmeTiming plus a replay badge, which is set only for
            // finished programmes that some variant can replay.
            val meta = programmeTiming(programme, now) +
                if (replayable) " · ⟲ replay disponible" else ""
            Text(
                meta, fontSize = 13.sp, color = if (replayable) Cm.cyan else Cm.textMuted,
                maxLines = 1,
            )
            // A null or blank description adds no line at all.
            programme.description?.takeIf { it.isNotBlank() }?.let { desc ->
                Text(
                    desc, fontSize = 13.sp, color = Cm.text.copy(alpha = 0.85f), lineHeight = 17.sp,
                    maxLines = if (compact) 1 else 2, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
    // The play button exists only when the caller passes onPlay.
    if (onPlay != null) {
        Spacer(Modifier.width(10.dp))
        // Always enabled: onPlay also receives a null programme when none was found.
        Button(
            onClick = { onPlay(programme) },
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Cm.cyan, contentColor = Cm.onCyan,
            ),
            contentPadding = PaddingValues(horizontal = 12.dp),
        ) {
            Icon(AppIcons.play, null, Modifier.size(18.dp))
            if (!compact) {
                Spacer(Modifier.width(6.dp))
                Text("Regarder", fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Builds "start – stop · length · status". Example: programme 20:00–21:30 at 20:45 gives length "1
 * h 30" and status "en cours, reste 45 min".
 */
fun programmeTiming(p: Programme, now: Long): String {
    fun duration(ms: Long): String {
        // Truncates to whole minutes and clamps negatives to 0, so 59 seconds reads "0 min".
        val minutes = (ms / MINUTE).coerceAtLeast(0L)
        // 60 minutes or more uses hours with two-digit minutes: 125 minutes gives "2 h 05".
        return if (minutes >= 60L) {
            "${minutes / 60} h ${(minutes % 60).toString().padStart(2, '0')}"
        } else {
            "$minutes min"
        }
    }
    // The on-air test runs first; a programme that neither is on air nor starts later counts as
    // finished.
    val status = when {
        p.isOnAir(now) -> "en cours, reste ${duration(p.stop - now)}"
        p.start > now -> "dans ${duration(p.start - now)}"
        else -> "terminé"
    }
    return "${formatClock(p.start)} – ${formatClock(p.stop)} · ${duration(p.stop - p.start)} · $status"
}

// Tries the three best-ranked variants in turn and returns the first non-empty EPG, sorted by start.
private suspend fun loadProgrammes(model: BrowserModel, group: ChannelGroup): List<Programme> {
    // Orders variants by descending rank and asks at most the top three.
    for (variant in group.variants.sortedByDescending { it.rank }.take(3)) {
        val list = try {
            model.provider.epg(variant.channel)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        // Stops at the first non-empty list; sortedBy returns a new list ordered by start time.
        if (list.isNotEmpty()) return list.sortedBy { it.start }
    }
    return emptyList()
}

@Composable
internal fun TimeRuler(model: BrowserModel, metrics: GuideMetrics, modifier: Modifier) {
    // One mark every 30 minutes across the whole guide span.
    val marks = remember(metrics.minStart, metrics.maxStart, metrics.spanMs) {
        // Marks run one half-hour past the furthest view end. Example: minStart 18:00, maxStart
        // 20:00, span 3 h gives end 23:30, so marks from 18:00 through 23:30 (12 marks).
        val end = metrics.maxStart + metrics.spanMs + HALF_HOUR
        // takeWhile includes a mark equal to end, and toList ends the otherwise infinite sequence.
        generateSequence(metrics.minStart) { it + HALF_HOUR }.takeWhile { it <= end }.toList()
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
            // guideViewStart is read during measurement, not composition, so the remembered policy
            // (whose keys leave it out) is not rebuilt when the view moves.
            MeasurePolicy { measurables, constraints ->
                val viewStart = model.guideViewStart
                // Empty Constraints() lets each label take its natural size, whatever the ruler's
                // height.
                val placeables = measurables.map { it.measure(Constraints()) }
                val height = constraints.maxHeight
                layout(constraints.maxWidth, height) {
                    placeables.forEachIndexed { index, placeable ->
                        val x = metrics.x(marks[index], viewStart).roundToInt()
                        // Only labels at least partly inside the ruler are placed; labels left
                        // unplaced are not drawn.
                        if (x > -placeable.width && x < constraints.maxWidth) {
                            // Each label sits 6 px right of its mark and is centred vertically.
                            placeable.place(x + 6, (height - placeable.height) / 2)
                        }
                    }
                }
            }
        },
    )
}

@Composable
internal fun NowLine(model: BrowserModel, metrics: GuideMetrics, now: Long, xOffset: Int, width: Float) {
    // The x position of the current time inside the visible window, from the same metrics the rows
    // use.
    val x = metrics.x(now, model.guideViewStart)
    // Nothing is drawn when now lies outside the band, e.g. after scrolling to tomorrow.
    if (x < 0f || x > width) return
    Box(
        Modifier
            .offset { IntOffset(xOffset + x.roundToInt(), 0) }
            .width(2.dp)
            .fillMaxHeight()
            .background(Cm.cyan.copy(alpha = 0.9f)),
    )
}

// Une ligne du guide : colonne chaîne puis bande des programmes.
@Composable
internal fun GuideRow(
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
    // Each row runs its own loader with the same keys as the detail panel.
    val programmes by produceState(initialValue = emptyList<Programme>(), key1 = group.key, key2 = model.epgVersion) {
        value = loadProgrammes(model, group)
    }
    // Keeps programmes that overlap [minStart, maxStart + spanMs), the whole scrollable span, not
    // just the visible window.
    val visible = remember(programmes, metrics.minStart) {
        programmes.filter {
            it.stop > metrics.minStart && it.start < metrics.maxStart + metrics.spanMs
        }
    }

    // One requester per visible cell; new ones are made whenever visible changes, so indices stay
    // matched.
    val cellFocusRequesters = remember(visible) { visible.map { FocusRequester() } }
    val selection = model.guideSelection
    val remoteNavigation = remoteNavigation()
    // Picks the cell that carries the shared row requester. If this row is selected at a start
    // time: the exact match, else the on-air cell, else none. If nothing is selected: row 0 takes
    // the on-air cell or its first cell. Any other row: none.
    val activeIndex = when {
        selection?.groupKey == group.key && selection.start != null ->
            visible.indexOfFirst { it.start == selection.start }
                .takeIf { it >= 0 }
                ?: visible.indexOfFirst { it.isOnAir(now) }.takeIf { it >= 0 }

        selection == null && index == 0 && visible.isNotEmpty() ->
            visible.indexOfFirst { it.isOnAir(now) }.takeIf { it >= 0 } ?: 0

        else -> null
    }
    // The channel column gets the shared requester when the channel itself is selected, or when
    // row 0 has no active cell and nothing is selected, e.g. an empty EPG.
    val focusOnBody = (selection?.groupKey == group.key && selection.start == null) ||
        (activeIndex == null && selection == null && index == 0)
    val shape = RoundedCornerShape(6.dp)
    // Remembered so the onFocusChanged modifier keeps the same callback between recompositions
    // while its inputs are unchanged.
    val currentFocusChanged = remember(focusOnBody, onFocus, model, group) {
        { focusState: FocusState -> guideRowFocusChanged(focusOnBody, onFocus, model, group, focusState) }
    }
    // Passed as tvClickable's enabled flag, so the channel column's click depends on the channel
    // being the current selection.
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
            // 120 dp is the width threshold between the wide layout (name plus versions) and the
            // narrow two-line name.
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
                    // Only the first word of each quality is kept: "HD AAC" gives "HD".
                    if (group.variants.size > 1) {
                        // "HD · HD-AAC" si ça tient, sinon "4 versions".
                        val qualities =
                            group.variants.joinToString(" · ") { it.quality.substringBefore(' ') }
                        // Uses the joined text when it fits in 28 characters, otherwise a count
                        // such as "4 versions".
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
                    // Placeholder for an empty band. The measure policy below sizes it to the
                    // whole band, and clicking it calls onChannelClick(null).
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
                    // The replay mark applies only to finished programmes that some variant can
                    // replay.
                    val replayable = programme.stop <= now &&
                        group.variants.any { isReplayable(it.channel, programme, now) }
                    // Only upcoming programmes are asked about; the result feeds the reminder
                    // prefix as hasReminder.
                    val recordable = programme.start > now && isRecordable(programme)
                    val onProgrammeClickItem = remember(onProgrammeClick, programme) {
                        { onProgrammeClick(programme) }
                    }
                    // The selection border needs both the same group and the same start time.
                    val onSelected = selection?.groupKey == group.key && selection.start == programme.start
                    // Shifts the cell text right by how far the view starts after the programme,
                    // so a title stays visible at the left edge. Example: programme 19:00, view
                    // start 19:30, 4 px per minute gives 120 px. An earlier view start gives 0.
                    val offsetPxProgramme = remember(model, programme, metrics) {
                        {
                            (((model.guideViewStart - programme.start) / 60_000f) *
                                    metrics.pxPerMinute).roundToInt()
                                .coerceAtLeast(0)
                        }
                    }
                    // Every cell has its own requester for in-row moves; the active cell also
                    // carries the shared row requester.
                    val modifier = Modifier
                        .focusRequester(cellFocusRequesters[programmeIndex])
                        .then(if (focused) Modifier.focusRequester(requester) else Modifier)
                    val currentProgrammeFocusChanged = remember(focused, onFocus, model, group, programme, metrics) {
                        { focusState: FocusState ->
                            guideRowFocusChangedAt(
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
                    // Remembered so the key handler passed to onPreviewKeyEvent is only rebuilt
                    // when one of the listed inputs changes.
                    val onPreviewKeyEvent = remember(programme, onProgrammeClick, programmeIndex, visible, model, metrics, cellFocusRequesters) {
                        GuideRowKeyHandler(onProgrammeClick, programme, programmeIndex, visible, model, metrics, cellFocusRequesters)
                    }
                    // Clicks go through guideRowClickAt, which either opens the programme or only
                    // selects it.
                    val currentSelected = remember(selection, group, programme, remoteNavigation, onChannelClick, model) {
                        { guideRowClickAt(selection, group, programme, remoteNavigation, onChannelClick, model) }
                    }
                    // The long click always opens the programme, whatever the current selection.
                    ProgrammeCell(
                        modifier = modifier.onFocusChanged(currentProgrammeFocusChanged).onPreviewKeyEvent(onPreviewKeyEvent),

                        p = programme,
                        nowMs = now,
                        isRecorded = replayable,
                        hasReminder = recordable,
                        onClick = currentSelected,
                        isSelectedCell = onSelected,
                        offsetXProvider = offsetPxProgramme,
                        onLongClick = onProgrammeClickItem,
                    )
                }
            }
        ) { measurables, constraints ->
            val offsetPx = model.guideViewStart
            // With no programmes, the only child is the placeholder, fixed to the band's full
            // size.
            if (visible.isEmpty()) {
                val placeable = measurables.first().measure(
                    Constraints.fixed(constraints.maxWidth, constraints.maxHeight)
                )
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeable.place(0, 0)
                }
            } else {
                // Measurables come in the order of the forEach over visible, and no placeholder is
                // added when visible is non-empty, so index i matches visible[i].
                val placeables = measurables.mapIndexed { measurableIndex, measurable ->
                    val programme = visible[measurableIndex]
                    // Width is duration × pxPerMinute, clamped to 4..200_000 px. Example: 45
                    // minutes at 4 px per minute gives 180 px.
                    val width = (((programme.stop - programme.start) / 60_000f) *
                            metrics.pxPerMinute)
                        .roundToInt()
                        .coerceIn(4, 200_000)
                    measurable.measure(
                        Constraints.fixed(width, constraints.maxHeight)
                    )
                }
                // Cells that start before the view get negative x, and clipToBounds hides the
                // overflow.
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

/**
 * Moves the view only when the programme is near an edge. Example: view 18:00, span 2 h, end
 * 20:00: a programme starting 19:45 (after 19:30) sets the start to 19:30 − 30 min = 19:00. One
 * ending 18:20 (before 18:30) sets it to its own half-hour. Results are clamped to [minStart,
 * maxStart].
 */
internal fun guideRowReveal(m: BrowserModel, metrics: GuideMetrics, p: Programme) {
    val windowEnd = m.guideViewStart + metrics.spanMs
    when {
        // Starts within the last half-hour of the view: start the view one half-hour before it.
        p.start > windowEnd - HALF_HOUR -> {
            m.guideViewStart = (floorHalfHour(p.start) - HALF_HOUR).coerceIn(metrics.minStart, metrics.maxStart)
        }
        // Ends within the first half-hour of the view: start the view at its half-hour.
        p.stop < m.guideViewStart + HALF_HOUR -> {
            m.guideViewStart = floorHalfHour(p.start).coerceIn(metrics.minStart, metrics.maxStart)
        }
    }
}

// Focusing a row only records the selection, without scrolling.
internal fun guideRowFocusChanged(
    reportFocusToParent: Boolean,
    onRowFocusChanged: (Boolean) -> Unit,
    m: BrowserModel,
    group: ChannelGroup,
    focus: FocusState,
) {
    // The parent hears both gaining and losing focus, but only when this row's channel column
    // holds the shared requester.
    if (reportFocusToParent) onRowFocusChanged(focus.isFocused)
    if (focus.isFocused) {
        // Losing focus leaves the selection as it was; only gaining it records the channel with a
        // null start.
        m.guideSelection = GuideSelection(group.key, null)
    }
}

internal fun guideRowFocusChangedAt(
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
        // Records the cell's start time, the key that activeIndex, the detail panel and click
        // handling all match on.
        m.guideSelection = GuideSelection(group.key, programme.start)
        // Scroll the view when the programme sits near one of its edges.
        guideRowReveal(m, metrics, programme)
    }
}

internal fun guideRowClickAt(
    selected: GuideSelection?,
    group: ChannelGroup,
    programme: Programme,
    openCurrentOnFirstClick: Boolean,
    onSelectProgramme: (Programme) -> Unit,
    m: BrowserModel,
) {
    // Selection is an exact match of group key and start time.
    val isSelected = selected?.groupKey == group.key && selected.start == programme.start
    // With remote navigation the first click opens. On touch the first tap only selects, and a tap
    // on the already selected cell opens it.
    if (openCurrentOnFirstClick || isSelected) {
        onSelectProgramme(programme)
    } else {
        m.guideSelection = GuideSelection(group.key, programme.start)
    }
}

@Composable
internal fun ProgrammeCell(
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
    // The cell state picks the background: on air is highlighted, past cells are dimmed, and
    // upcoming ones use the plain surface.
    val onAir = p.isOnAir(nowMs)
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
                // A programme that is finished and replayable never also gets the reminder prefix,
                // because hasReminder requires a future start.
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
            // Replayable programmes get the "· replay" suffix after their times.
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
            // Progress bar along the bottom edge whose width is the fraction returned by
            // progress(nowMs).
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(p.progress(nowMs)).height(3.dp).background(Cm.cyan))
        }
    }
}

// Dialog that lets the user pick one variant of a channel group; focus goes to the first option.
@Composable
fun QualityChooser(
    group: ChannelGroup,
    preferred: String,
    title: String = "Choisis la qualité",
    onDismiss: () -> Unit,
    onChoose: (ChannelVariant) -> Unit,
) {
    // A new requester is made when the group changes, matching the LaunchedEffect key below.
    val first = remember(group) { FocusRequester() }
    // An empty preferred quality is passed to variantFor as null.
    val current = group.variantFor(preferred.takeIf(String::isNotEmpty))
    // Try up to 10 times, 50 ms apart, until the first option accepts the focus request.
    LaunchedEffect(group) {
        // At most 10 attempts with 50 ms between them (about 500 ms at most); the effect stops at
        // the first focus request that does not throw.
        repeat(10) {
            if (runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
            delay(50)
        }
    }
    AppDialog(onDismiss) {
        // The title is shown as the subtitle under the group name, and the variant matching the
        // preferred quality gets the initial focus.
        QualityChooserContent(group, preferred, title, current, first, onChoose)
    }
}

// Panel content of the quality chooser for one channel group: header with logo and name,
// then one clickable row per variant; the initially focused variant is highlighted.
@Composable
internal fun QualityChooserContent(
    group: ChannelGroup,
    lastQuality: String,
    currentSub: String,
    initialFocus: ChannelVariant,
    focus: FocusRequester,
    onPick: (ChannelVariant) -> Unit,
) {
    Column(
        Modifier
            .width(360.dp)
            .background(Cm.surface, RoundedCornerShape(16.dp))
            .border(1.dp, Cm.cyan.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(group.main.logo, group.name, 40.dp)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    group.name,
                    color = Cm.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    currentSub,
                    color = Cm.textMuted,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        group.variants.forEach { v ->
            val isInitial = v == initialFocus
            val rowMod = Modifier
                .fillMaxWidth()
                .padding(vertical = 3.dp)
                .then(if (isInitial) Modifier.focusRequester(focus) else Modifier)
            Row(
                rowMod
                    .tvClickable(isInitial) { onPick(v) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    v.quality,
                    modifier = Modifier.width(120.dp),
                    color = if (isInitial) Cm.cyan else Cm.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                Text(
                    v.channel.name,
                    color = Cm.textMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The explanation of the highlight appears only when a preferred quality is stored.
        if (lastQuality.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "En surbrillance : ta dernière qualité choisie",
                color = Cm.textMuted,
                fontSize = 11.sp
            )
        }
    }
}

@Composable
internal fun ProgrammeActions(
    state: AppState,
    source: Source,
    group: ChannelGroup,
    programme: Programme,
    onDismiss: () -> Unit,
    onChooseGroupVariant: (ChannelVariant) -> Unit,
    onChooseProgrammeVariant: (ChannelVariant) -> Unit,
) {
    // A single time reading drives the upcoming test, the replay filter and the timing text in the
    // card.
    val now = nowMillis()
    val upcoming = programme.start > now
    // Replay variants are computed only for finished programmes; otherwise the list is empty.
    val replayVariants = if (programme.stop <= now)
        group.variants.filter { isReplayable(it.channel, programme, now) } else emptyList()
    // Looks up a reminder by source, the ids of all the group's variants and the programme start,
    // so a reminder set on any quality is found.
    val reminder = state.reminders.find(source.id, group.variants.map { it.channel.id }, programme.start)

    val firstFocus = remember { FocusRequester() }
    // The dialog may not be attached yet: retry focusing a few times.
    LaunchedEffect(Unit) {
        // Same retry as QualityChooser: up to 10 attempts, 50 ms apart, until the dialog's focus
        // target is attached.
        repeat(10) { if (runCatching { firstFocus.requestFocus() }.isSuccess) return@LaunchedEffect; delay(50) }
    }

    AppDialog(onDismiss) {
        // The preferred quality is read once here and passed down as key for variantFor and the
        // "(préférée)" marks.
        programmeActionsContent(
            upcoming, reminder, programme, group, state.settings.value.preferredQuality, state, source, onDismiss,
            onChooseGroupVariant, replayVariants, onChooseProgrammeVariant, now, firstFocus,
        )
    }
}

@Composable internal fun ProgrammeActionsAction(
    firstFocus: FocusRequester,
    label: String,
    focused: Boolean = false,
    accent: Boolean = false,
    action: () -> Unit,
) {
    Text(
        label,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .then(if (focused) Modifier.focusRequester(firstFocus) else Modifier)
            .tvClickable(onClick = action)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        color = if (accent) Cm.cyan else Cm.text,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

// Programme card: channel header, reminder or replay/live choices, then the close button.
@Composable
internal fun programmeActionsContent(
    upcoming: Boolean,
    reminder: Reminder?,
    programme: Programme,
    group: ChannelGroup,
    key: String,
    state: AppState,
    source: Source,
    onDismiss: () -> Unit,
    onLive: (ChannelVariant) -> Unit,
    replays: List<ChannelVariant>,
    onReplay: (ChannelVariant) -> Unit,
    now: Long,
    requester: FocusRequester
) {
    Column(
        modifier = Modifier
            .width(440.dp)
            .background(Cm.surface, RoundedCornerShape(16.dp))
            .border(1.dp, Cm.cyan.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ChannelLogo(group.main.logo, group.name, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(group.name, color = Cm.cyan, maxLines = 1, style = monoLabel)
                Text(
                    programme.title,
                    color = Cm.text,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(programmeTiming(programme, now), color = Cm.textMuted, fontSize = 13.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(8.dp))
        if (upcoming) {
            if (reminder == null) {
                // Sets a reminder on the variant chosen by the preferred quality, then closes the
                // dialog. This row is focused and accented.
                ProgrammeActionsAction(requester, "⏰  Me rappeler à " + formatClock(programme.start), true, true) {
                    val variant = group.variantFor(key)
                    state.reminders.add(
                        Reminder(source.id, variant.channel, group.name, programme.title, programme.start, programme.stop)
                    )
                    onDismiss()
                }
            } else {
                // When a reminder exists, the same focused slot removes it instead.
                ProgrammeActionsAction(requester, "⏰  Annuler le rappel", true) {
                    state.reminders.remove(reminder)
                    onDismiss()
                }
            }
            programmeActionsLabel("BASCULER SUR LA CHAÎNE MAINTENANT")
            // Upcoming programmes still offer switching live to any variant, with onLive.
            programmeActionsQualities(group, key, requester, group.variants, "▶", false, onLive)
        } else if (replays.isNotEmpty()) {
            // Finished programmes with replay variants list the replay choices first, then the
            // live ones.
            programmeActionsLabel("REVOIR L'ÉMISSION (REPLAY)")
            programmeActionsQualities(group, key, requester, replays, "⟲", true, onReplay)
            programmeActionsLabel("OU LA CHAÎNE EN DIRECT")
            programmeActionsQualities(group, key, requester, group.variants, "▶", false, onLive)
        } else {
            // Programmes on air, or finished without replay, offer only live variants; the replay
            // flag here only adds channel names to labels.
            programmeActionsLabel("REGARDER LA CHAÎNE")
            programmeActionsQualities(group, key, requester, group.variants, "▶", true, onLive)
        }
        Text(
            "Enregistrer sur le NAS : bientôt",
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = Cm.textMuted,
            fontSize = 12.sp
        )
        // The close row comes last and is never the initially focused row.
        ProgrammeActionsAction(requester, "Fermer", action = onDismiss)
    }
}

@Composable
internal fun programmeActionsLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 8.dp),
        color = Cm.textFaint,
        style = monoLabel
    )
}

@Composable
internal fun programmeActionsQualities(
    group: ChannelGroup,
    key: String,
    requester: FocusRequester,
    variants: List<ChannelVariant>,
    symbol: String,
    replay: Boolean,
    onSelect: (ChannelVariant) -> Unit
) {
    variants.forEach { variant ->
        val isPreferred = group.variantFor(key).quality == variant.quality
        val label = buildString {
            append(symbol).append("  ").append(variant.quality.uppercase())
            if (isPreferred) append("  (préférée)")
            // The replay flag adds the channel name, cut to 42 characters, so variants of the same
            // quality can be told apart.
            if (replay) append("  · ").append(variant.channel.name.take(42))
        }
        val action: () -> Unit = { onSelect(variant) }
        ProgrammeActionsAction(requester, label, isPreferred, false, action)
    }
}
