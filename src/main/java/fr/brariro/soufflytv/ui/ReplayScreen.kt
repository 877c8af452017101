/*
 * Shows the replay browser: a header, category chips, a list of channels with archives and, for
 * the chosen channel, its archived programmes grouped by day. BrowserModel holds the shared state:
 * replayGroups, replayGroupKey, replayDay, the list scroll state and the provider that loads
 * programmes. When `wide` is true the page uses one column and swaps between the list and the
 * detail; otherwise it shows both side by side. Picking a programme calls play, which either
 * starts playback through AppState.play or stores the channel and programme in selectionState so
 * ReplayPage opens a QualityChooser.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.ChannelVariant
import fr.brariro.soufflytv.data.isReplayable
import fr.brariro.soufflytv.data.replayOf
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.platform.formatDay
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlinx.coroutines.CancellationException

/** Variante avec archive : la plus longue archive, puis le meilleur rang. */
internal fun ChannelGroup.replaySource(): ChannelVariant? =
    variants
        .filter { it.channel.archiveDays > 0 }
        .maxWithOrNull(compareBy<ChannelVariant> { it.channel.archiveDays }.thenBy { it.rank })

/**
 * Lance le replay de [programme] : choix de qualité si plusieurs variantes l'ont en archive,
 * sinon la seule possible, sinon la variante à la plus longue archive.
 */
private fun play(
    state: AppState,
    source: Source,
    selection: MutableState<Pair<ChannelGroup, Programme>?>,
    group: ChannelGroup,
    programme: Programme,
) {
    // Reads the clock once so every variant is checked against the same instant.
    val now = nowMillis()
    // Keeps only the variants whose archive covers this programme at `now`, as judged by
    // isReplayable.
    val replayable = group.variants.filter { variant -> isReplayable(variant.channel, programme, now) }

    // With two or more candidates, the group is copied down to those variants and stored with the
    // programme. ReplayPage then shows the QualityChooser, and playback waits for the user's
    // choice.
    if (replayable.size > 1) {
        selection.value = group.copy(variants = replayable) to programme
        return
    }

    // With exactly one candidate, playback starts at once with a one-item playlist at index 0.
    if (replayable.size == 1) {
        state.play(source, listOf(replayable.first().channel.replayOf(programme)), 0)
        return
    }

    // With no candidate, replaySource picks the variant with the most archiveDays, and a tie goes
    // to the higher rank. For example, archives of 3, 7 and 7 days with ranks 1, 1 and 2 give the
    // 7-day variant of rank 2. If no variant has archiveDays above 0, nothing plays.
    val fallback = group.replaySource()
    if (fallback != null) state.play(source, listOf(fallback.channel.replayOf(programme)), 0)
}

/**
 * Entry composable for the replay tab; it wires focus, layout and the quality chooser around the
 * state held in BrowserModel.
 */
@Composable
fun ReplayPage(
    state: AppState,
    source: Source,
    model: BrowserModel,
    modifier: Modifier,
    wide: Boolean,
) {
    // Keyed on Unit, so prepareReplay runs when the page enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { model.prepareReplay() }

    // Kept as a MutableState object, not only a delegate, because play writes to `.value` from
    // outside this composable.
    val selectionState = remember { mutableStateOf<Pair<ChannelGroup, Programme>?>(null) }
    var selection by selectionState
    val focus = remember { FocusRequester() }
    // Set by the channel list's focus callbacks and read lazily by KeepFocus.
    var listHasFocus by remember { mutableStateOf(false) }

    KeepFocus(focus, model.contentFocusToken, model.replayGroups.isNotEmpty()) {
        listHasFocus
    }
    // While the page is shown, the model can move focus into the list; the lambda reports false
    // instead of throwing if requestFocus fails. Disposal clears the hook so it never points at a
    // requester from a page that is gone.
    DisposableEffect(model) {
        model.enterContent = {
            runCatching { focus.requestFocus() }.isSuccess
        }
        onDispose { model.enterContent = null }
    }

    // Null when replayGroupKey is null or matches no current group.
    val selectedGroup = model.replayGroups.firstOrNull { group -> group.key == model.replayGroupKey }

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Détail ouvert en une seule colonne : l'icône est remplacée par une flèche de retour
        // vers la liste des chaînes.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, top = 12.dp, end = 16.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow clears both the group key and the day, so reopening any channel
            // starts again on its newest day.
            if (wide && selectedGroup != null) {
                IconButton(onClick = {
                    model.replayGroupKey = null
                    model.replayDay = null
                }) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = "Retour",
                        tint = Cm.text,
                        modifier = Modifier.size(30.dp),
                    )
                }
            } else {
                Spacer(Modifier.width(8.dp))
                Icon(AppIcons.replay, null, Modifier.size(26.dp), tint = Cm.cyan)
                Spacer(Modifier.width(12.dp))
            }

            Column(Modifier.weight(1f)) {
                Text(
                    if (wide && selectedGroup != null) selectedGroup.name else "Replay",
                    color = Cm.text,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    "Les émissions passées que ton fournisseur garde en archive",
                    color = Cm.textMuted,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }

        // Category chips are hidden only while a single-column detail is shown.
        if (!wide || selectedGroup == null) {
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(model.replayCategories, key = { it.id }) { category ->
                    ReplayCategoryChip(category, model)
                }
            }
        }

        when {
            // Order matters: the spinner appears only while nothing has been loaded yet, so a
            // refresh that still has groups keeps showing them.
            model.replayLoading && model.replayGroups.isEmpty() -> LoadingBox("Recherche des chaînes avec replay…")
            model.replayGroups.isEmpty() -> EmptyHint("Aucune chaîne avec replay chez ce fournisseur.")
            // Une seule colonne : soit la liste, soit le détail (la flèche dans l'en-tête remonte).
            wide -> {
                // In one column, either the channel list or the selected channel's programmes fill
                // the page.
                if (selectedGroup == null) {
                    ReplayChannelList(model, Modifier.fillMaxSize(), focus) { listHasFocus = it }
                } else {
                    ReplayProgrammes(model, selectedGroup, Modifier.fillMaxSize()) { programme ->
                        play(state, source, selectionState, selectedGroup, programme)
                    }
                }
            }
            else -> Row(Modifier.fillMaxSize()) {
                // Two panes: a fixed 300 dp channel list, a 1 dp divider, and the programmes or a
                // hint in the remaining width.
                ReplayChannelList(model, Modifier.width(300.dp).fillMaxHeight(), focus) { listHasFocus = it }
                Box(Modifier.width(1.dp).fillMaxHeight().background(Cm.outline))
                if (selectedGroup != null) {
                    ReplayProgrammes(model, selectedGroup, Modifier.weight(1f).fillMaxHeight()) { programme ->
                        play(state, source, selectionState, selectedGroup, programme)
                    }
                } else {
                    EmptyHint("Choisis une chaîne à gauche.")
                }
            }
        }
    }

    // The chooser is shown while a selection exists; dismissing it clears the selection. A choice
    // also stores its quality as the preferred one before the chosen variant plays.
    selection?.let { (group, programme) ->
        val preferred = state.settings.value.preferredQuality
        QualityChooser(
            group,
            preferred,
            "Replay : ${programme.title}",
            { selection = null },
        ) { choice ->
            selection = null
            state.settings.update { it.copy(preferredQuality = choice.quality) }
            state.play(source, listOf(choice.channel.replayOf(programme)), 0)
        }
    }
}

/** Colonne des chaînes ayant du replay. */
@Composable
private fun ReplayChannelList(
    model: BrowserModel,
    modifier: Modifier,
    focus: FocusRequester,
    onFocusChange: (Boolean) -> Unit,
) {
    // With no chosen key, the first group is highlighted and receives the focus requester, so
    // focus has a target on first entry.
    val selectedKey = model.replayGroupKey ?: model.replayGroups.firstOrNull()?.key
    val listState = model.replayListState

    LazyColumn(
        modifier,
        listState,
        contentPadding = PaddingValues(start = 12.dp, top = 0.dp, end = 8.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Groups are keyed by group.key, so those keys must be unique within replayGroups.
        items(model.replayGroups, key = { it.key }) { group ->
            ReplayChannelListItem(
                group = group,
                isSelected = group.key == selectedKey,
                focusRequester = if (group.key == selectedKey) focus else null,
                onFocusChange = onFocusChange,
                model = model,
            )
        }
    }
}

/**
 * Émissions de la chaîne en replay, regroupées par jour (des plus récentes aux plus
 * anciennes). Seuls les jours où la chaîne a des émissions sont proposés.
 */
@Composable
private fun ReplayProgrammes(
    model: BrowserModel,
    group: ChannelGroup,
    modifier: Modifier,
    onPick: (Programme) -> Unit,
) {
    // The archive is always fetched from a single variant, the one replaySource picks, whatever
    // variant is played later.
    val sourceVariant = group.replaySource()
    // Keyed like produceState below, so switching channels resets the spinner and restarts the
    // fetch together.
    var loading by remember(group.key) { mutableStateOf(true) }
    val programmes by produceState(
        initialValue = emptyList<Programme>(),
        key1 = group.key,
    ) {
        loading = true
        // Cancellation is rethrown so the fetch stops when the channel changes or the pane leaves.
        // Any other failure yields an empty list, which then shows the empty hint.
        value = try {
            // A group without any archived variant gives an empty list without calling the
            // provider.
            sourceVariant?.let { model.provider.replayProgrammes(it.channel) } ?: emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            emptyList()
        }
        loading = false
    }
    // Read on each recomposition; it only decides which rows are marked as on air.
    val now = nowMillis()

    // Sorting happens before groupBy, which keeps first-seen order. Day keys therefore run newest
    // first, and each day's programmes are newest first too. A repeated start is one programme.
    val days = remember(programmes) {
        // Example: starts at 22:00 on day 1, then 08:00 and 20:00 on day 2, give the day-2 key
        // first with 20:00 before 08:00, then the day-1 key.
        programmes
            .distinctBy { it.start }
            .sortedByDescending { it.start }
            .groupBy { formatDay(it.start) }
    }
    // A stored day is used only if the current channel has it; otherwise the newest day is shown,
    // and null means there are no programmes at all.
    val day = model.replayDay?.takeIf { it in days } ?: days.keys.firstOrNull()

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Onglets des jours disponibles.
        if (days.isNotEmpty()) {
            LazyRow(
                Modifier.fillMaxWidth().padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip gets the current day so it can mark itself as active.
                items(days.keys.toList(), key = { it }) { d ->
                    ReplayDayChip(d, day, model)
                }
            }
        }

        // Falls back to an empty list when no day exists, which leads to the empty hint.
        val dayProgrames = day?.let { days[it] } ?: emptyList()
        when {
            // Loading is tested first, because produceState starts with an empty list and the
            // empty hint would otherwise flash during every fetch.
            loading -> LoadingBox("Chargement des émissions…")
            dayProgrames.isEmpty() -> EmptyHint("Pas d'émission en replay pour cette chaîne pour le moment.")
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Lazy keys must be distinct: start times are unique, repeats were dropped above.
                itemsIndexed(dayProgrames, key = { _, p -> p.start }) { _, programme ->
                    ReplayRow(programme, now) { onPick(programme) }
                }
            }
        }
    }
}

/**
 * One clickable programme line: start and end times, title, an optional description and a replay
 * label, with a stronger border while on air.
 */
@Composable
internal fun ReplayRow(programme: Programme, now: Long, onClick: () -> Unit) {
    // Computed once and used for both the border colour and the label text.
    val onAir = programme.isOnAir(now)
    Row(
        Modifier
            .fillMaxWidth()
            .background(Cm.surface.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
            .border(
                1.dp,
                if (onAir) Cm.cyan.copy(alpha = 0.6f) else Cm.outline,
                RoundedCornerShape(10.dp),
            )
            .tvClickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 74 dp time column keeps titles aligned from row to row.
        Column(Modifier.width(74.dp)) {
            Text(
                formatClock(programme.start),
                color = Cm.cyan,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(formatClock(programme.stop), color = Cm.textMuted, style = monoLabel)
        }

        Column(Modifier.weight(1f)) {
            Text(
                programme.title,
                color = Cm.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The description is omitted when it is null or blank, so rows without one are
            // shorter.
            programme.description?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    color = Cm.textMuted,
                    fontSize = 13.sp,
                    lineHeight = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.width(10.dp))
        // An on-air programme is offered from its beginning; a finished one is offered as a
        // rewatch.
        Text(
            if (onAir) "⟲ Depuis le début" else "⟲ Revoir",
            color = Cm.cyan,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
