/*
 * Builds the live-TV side panel: an optional column of live groups on the left, the current
 * group's channels in the middle, and a thin cyan edge on the right. LiveChannelPanel owns the
 * state and passes it down. It loads the group list the first time the groups column is shown, and
 * it loads a group's channels when that group is picked. GroupColumn and ChannelColumn render
 * those lists, scroll near the selected or playing entry, and hand focus to it through a shared
 * FocusRequester. Left and right D-pad presses ask the parent, through onShowGroups, to open or
 * close the groups column.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Panneau live : colonne des groupes (optionnelle) à gauche et chaînes du
 * groupe courant à droite. ◀/▶ du D-pad ouvrent/ferment la colonne des groupes.
 */
@Composable
fun LiveChannelPanel(
    browser: BrowserModel,
    playlist: List<Channel>,
    category: Category?,
    playingId: String,
    showGroups: Boolean,
    favoritesVersion: Int,
    isFavorite: (Channel) -> Boolean,
    onShowGroups: (Boolean) -> Unit,
    onPlay: (List<Channel>, Int, Category?) -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    // Null means the groups were never requested, which GroupColumn shows as loading; an empty
    // list is a loaded result.
    var groups by remember { mutableStateOf<List<Category>?>(null) }
    var groupsError by remember { mutableStateOf<String?>(null) }
    // Keyed on category and playlist, so a new value from the caller discards any group the user
    // picked locally and its channels.
    var selectedGroup by remember(category) { mutableStateOf(category) }
    var channels by remember(playlist) { mutableStateOf(playlist) }
    var groupsLoading by remember { mutableStateOf(false) }
    var selectedChannelsError by remember { mutableStateOf<String?>(null) }
    var clock by remember { mutableLongStateOf(nowMillis()) }
    val epgVersion = remember { mutableIntStateOf(0) }

    // Runs once per composition. The 30-second clock loop starts only after browser.ensureEpg()
    // returns, and it keeps the on-air check in each row current.
    LaunchedEffect(Unit) {
        browser.ensureEpg()
        while (true) {
            delay(30_000L)
            clock = nowMillis()
        }
    }

    // Fetches groups only while the column is open and nothing is stored yet. A failure still
    // stores an empty list, so reopening the column does not fetch again.
    LaunchedEffect(showGroups) {
        if (showGroups && groups == null) {
            groups = try {
                browser.groupsFor(Section.LIVE)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                groupsError = e.toUserMessage()
                emptyList()
            }
        }
    }

    // The sum is passed to rows as epgTick, so a change in either counter gives them new inputs.
    val version = browser.epgVersion + epgVersion.intValue
    Row(
        modifier = modifier
            .background(Cm.background.copy(alpha = 0.94f)),
        verticalAlignment = Alignment.Top,
    ) {
        if (showGroups) {
            GroupColumn(
                groups = groups,
                error = groupsError,
                selectedId = selectedGroup?.id,
                favoritesVersion = favoritesVersion,
                onSelect = { group ->
                    scope.launch {
                        // The group is stored before the fetch, so the header shows its name while
                        // the spinner runs.
                        selectedGroup = group
                        groupsLoading = true
                        selectedChannelsError = null
                        try {
                            channels = browser.channelsFor(Section.LIVE, group)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Throwable) {
                            selectedChannelsError = e.toUserMessage()
                            // On failure, the previous group's channels are cleared so that rows
                            // from another group are not shown under this title.
                            channels = emptyList()
                        } finally {
                            // In finally, so the loading state also ends on error or cancellation.
                            groupsLoading = false
                        }
                        // Runs after success or failure, so picking a group always closes the
                        // groups column and shows the result or error in the channel column.
                        onShowGroups(false)
                    }
                },
                onClose = { onShowGroups(false) },
                modifier = Modifier.width(250.dp).fillMaxHeight(),
            )
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(Cm.outline),
            )
        }

        ChannelColumn(
            title = selectedGroup?.name ?: "Liste en cours",
            channels = channels,
            playingId = playingId,
            loading = groupsLoading,
            error = selectedChannelsError,
            clock = clock,
            epgTick = version,
            epgNow = {
                browser.provider.epgNow(it)
            },
            isFavorite = isFavorite,
            favoritesVersion = favoritesVersion,
            showGroups = showGroups,
            onOpenGroups = { onShowGroups(true) },
            onPlay = { index -> onPlay(channels, index, selectedGroup) },
            modifier = Modifier.width(380.dp).fillMaxHeight(),
        )

        // A fixed 2 dp cyan edge closes the panel on its right, whether or not groups are shown.
        Box(
            modifier = Modifier
                .width(2.dp)
                .fillMaxHeight()
                .background(Cm.cyan.copy(alpha = 0.7f)),
        )
    }
}

@Composable
private fun GroupColumn(
    groups: List<Category>?,
    error: String?,
    selectedId: String?,
    favoritesVersion: Int,
    onSelect: (Category) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    val requester = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    val loaded = groups ?: emptyList()
    // The result is -1 when nothing is selected or the selected id is not in the list.
    val selectedIndex = loaded.indexOfFirst { it.id == selectedId }
    // Sans groupe sélectionné, on vise l'entrée "__all__" (sinon la première).
    val scrollTarget = if (selectedIndex >= 0) {
        selectedIndex
    } else {
        loaded.indexOfFirst { it.id == "__all__" }.coerceAtLeast(0)
    }
    // The effect is keyed on the list size and favoritesVersion. The focused lambda reports true
    // once a row has gained focus, or when there is nothing to focus.
    KeepFocus(requester, arrayOf(loaded.size, favoritesVersion), focused = { hasFocus || loaded.isEmpty() }) {
        // Scrolls so that up to three rows show above the target: a target of 10 scrolls to 7, and
        // a target of 2 scrolls to 0.
        if (loaded.isNotEmpty()) listState.scrollToItem((scrollTarget - 3).coerceAtLeast(0))
    }
    Column(modifier = modifier) {
        // With 10 entries the title reads "7 groupes". With 3 or fewer it falls back to "Groupes".
        PanelHeader(
            kicker = "GROUPES",
            title = "${loaded.size - 3} groupes".takeIf { loaded.size > 3 } ?: "Groupes",
        )
        when {
            // The error is checked first because a failed load also leaves an empty, non-null
            // list.
            error != null -> EmptyHint(error)
            groups == null -> LoadingBox("Chargement…")
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight) {
                            // Consumes the right press on key down so focus does not move. Any
                            // other key passes to the rows.
                            onClose()
                            true
                        } else {
                            false
                        }
                    },
                state = listState,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
            ) {
                itemsIndexed(loaded) { index, group ->
                    SidePanelChannelRow(
                        title = group.name,
                        focusKey = group.id,
                        selected = group.id == selectedId,
                        dimmed = false,
                        onClick = { onSelect(group) },
                        modifier = (if (index == scrollTarget) Modifier.focusRequester(requester) else Modifier)
                            .onFocusChanged { if (it.isFocused) hasFocus = true },
                    )
                }
            }
        }
    }
}

@Composable
private fun ChannelColumn(
    title: String,
    channels: List<Channel>,
    playingId: String,
    loading: Boolean,
    error: String?,
    clock: Long,
    epgTick: Int,
    epgNow: (Channel) -> Programme?,
    isFavorite: (Channel) -> Boolean,
    favoritesVersion: Int,
    showGroups: Boolean,
    onOpenGroups: () -> Unit,
    onPlay: (Int) -> Unit,
    modifier: Modifier,
) {
    val listState = rememberLazyListState()
    val requester = remember { FocusRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    // The playing channel is the target; if it is not in the list, the first row is.
    val scrollTarget = channels.indexOfFirst { it.id == playingId }.coerceAtLeast(0)
    KeepFocus(
        requester,
        arrayOf(channels, favoritesVersion, showGroups),
        focused = { hasFocus || channels.isEmpty() || showGroups },
    ) {
        if (channels.isNotEmpty()) listState.scrollToItem((scrollTarget - 3).coerceAtLeast(0))
    }
    Column(modifier = modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.weight(1f)) {
                PanelHeader(
                    kicker = "GROUPE · ${channels.size} CHAÎNES",
                    title = title,
                )
            }
            // The button is offered only while the groups column is hidden.
            if (!showGroups) {
                TextButton(
                    onClick = onOpenGroups,
                    modifier = Modifier.padding(end = 6.dp),
                ) {
                    Text("▤ Groupes")
                }
            }
        }
        when {
            // Loading takes precedence over a stale error, and an error takes precedence over the
            // empty-group hint.
            loading -> LoadingBox("Chargement…")
            error != null -> EmptyHint(error)
            channels.isEmpty() -> EmptyHint("Aucune chaîne dans ce groupe")
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent { event ->
                        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
                            // The left press opens the groups column and is consumed; other keys
                            // reach the rows unchanged.
                            onOpenGroups()
                            true
                        } else {
                            false
                        }
                    },
                state = listState,
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp),
            ) {
                itemsIndexed(channels) { index, channel ->
                    ChannelListRow(
                        channel = channel,
                        epg = epgNow(channel),
                        isFavorite = isFavorite(channel),
                        clock = clock,
                        epgTick = epgTick,
                        selected = channel.id == playingId,
                        dimmed = false,
                        onClick = { onPlay(index) },
                        modifier = (if (index == scrollTarget) Modifier.focusRequester(requester) else Modifier)
                            .onFocusChanged { if (it.isFocused) hasFocus = true },
                    )
                }
            }
        }
    }
}

@Composable
private fun PanelHeader(
    kicker: String,
    title: String,
) {
    // The title is limited to one ellipsized line so that long group names keep the header height
    // fixed.
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, end = 12.dp, bottom = 8.dp),
    ) {
        Text(
            text = kicker,
            color = Cm.textMuted,
            style = monoLabel,
        )
        Text(
            text = title,
            color = Cm.cyan,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

/** Ligne de groupe du panneau latéral ; [selected] marque le groupe ouvert, [dimmed] l'atténue. */
@Composable
internal fun SidePanelChannelRow(
    title: String,
    focusKey: String,
    selected: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The color check goes in order: selected wins over dimmed, so a row that is both shows in
    // cyan.
    Text(
        title,
        modifier.fillMaxWidth().tvClickable(selected, onClick = onClick).padding(horizontal = 10.dp, vertical = 9.dp),
        color = when { selected -> Cm.cyan; dimmed -> Cm.textMuted; else -> Cm.text },
        fontSize = 14.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/** Ligne de chaîne du panneau latéral : nom, émission en cours (relue à chaque [clock] et [epgTick]). */
@Composable
internal fun ChannelListRow(
    channel: Channel,
    epg: Programme?,
    isFavorite: Boolean,
    clock: Long,
    epgTick: Int,
    selected: Boolean,
    dimmed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    Column(modifier.fillMaxWidth().tvClickable(selected, onClick = onClick).padding(horizontal = 10.dp, vertical = 7.dp)) {
        // A favourite numbered 5 named "Info" reads "★ 5  Info". When number is null, the number
        // and its two spaces are left out.
        Text(
            (if (isFavorite) "★ " else "") + (channel.number?.let { "$it  " } ?: "") + channel.name,
            color = when { selected -> Cm.cyan; dimmed -> Cm.textMuted; else -> Cm.text },
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The programme title appears only while it is on air at the panel's clock, which moves
        // every 30 seconds, so a finished show disappears at the next tick.
        if (epg != null && epg.isOnAir(clock)) {
            Text(epg.title, color = Cm.textMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
