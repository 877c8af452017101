/*
 * Shows one series' detail screen: it loads the series' SeasonInfo from the source's provider,
 * then lists the chosen season's episodes with progress, a play or resume button and a favourite
 * toggle. Loading runs in a LaunchedEffect keyed on the series id and a reload counter, so the
 * error box's retry bumps the counter and fetches again. Every season is flattened into one
 * playlist, and state.play always gets that list plus an index, so playback continues across
 * seasons. The season tab index is kept in state.focusMemory under a per-series key. A resume
 * effect picks the most recently played unfinished episode, switches to its season unless one was
 * already stored, and scrolls to it.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.SeriesInfo
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.CancellationException

/** Fiche série : saisons, épisodes, lecture et reprise ; l'épisode suivant s'enchaîne dans la liste de toutes les saisons. */
@Composable
fun SeriesScreen(state: AppState, source: Source, series: Channel) {
    // Remembered per source, so recompositions reuse the same provider and only a change of source
    // builds another one.
    val provider = remember(source) { state.provider(source) }
    // Keyed on series.id, so opening another series starts from empty info and no error instead of
    // showing the previous one's.
    val info = remember(series.id) { mutableStateOf<SeriesInfo?>(null) }
    val error = remember(series.id) { mutableStateOf<String?>(null) }
    // Only read as an effect key: each increment restarts the load below.
    val reload = remember { mutableIntStateOf(0) }
    // Clearing the error first lets the when below show loading, or the info already held, while
    // the new request runs.
    LaunchedEffect(series.id, reload.intValue) {
        error.value = null
        try {
            info.value = provider.seriesInfo(series)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            error.value = e.toUserMessage()
        }
    }
    // Per-series key, for example "season|42", shared with the season tabs and the resume effect.
    val seasonKey = "season|${series.id}"
    // The stored value is a string; if it is missing or not a number, the first season (index 0)
    // is used.
    val seasonIndex = remember(series.id) { mutableIntStateOf(state.focusMemory[seasonKey]?.toIntOrNull() ?: 0) }
    val isFav = state.library.isFavorite(source.id, series.id)

    Box(Modifier.fillMaxSize().background(Cm.background)) {
        val loaded = info.value
        // Prefers the backdrop, then the cover, and falls back to the series logo while info is
        // still null.
        DetailBackdrop(loaded?.backdrop ?: loaded?.cover ?: series.logo)
        Column(Modifier.fillMaxSize()) {
            // On TV builds no back action is passed; elsewhere the top bar's back goes to
            // state.back.
            TopBar(title = series.name, onBack = if (isTvBuild()) null else state::back, eyebrow = "SÉRIE")
            val failure = error.value
            when {
                // Retry increments the counter, which relaunches the effect above.
                failure != null -> ErrorBox(failure) { reload.intValue++ }
                loaded == null -> LoadingBox("Chargement des épisodes…")
                else -> {
                    // Every episode of every season, in order, knows its series: playing one plays
                    // this list, so the next episode follows even across seasons.
                    val playlist = remember(loaded) { loaded.seasons.flatMap { s -> s.episodes.map { it.copy(parentSeries = series) } } }
                    // Library key made of the source id and the episode id, for example source "x"
                    // and episode "7022" give "x|7022".
                    fun keyOf(episode: Channel) = source.id + "|" + episode.id
                    // The episode to resume is the last one played that is not finished.
                    val resume = remember(loaded, state.library.recents) {
                        // withIndex keeps each episode's playlist position. The filter keeps
                        // episodes that have a last-played time and are not watched, and maxBy
                        // takes the latest time. The result is null when no episode qualifies, and
                        // it is recomputed when the recents list changes.
                        playlist.withIndex().filter { (_, e) -> state.library.lastPlayed(keyOf(e)) != null && !state.library.isWatched(keyOf(e)) }
                            .maxByOrNull { (_, e) -> state.library.lastPlayed(keyOf(e)) ?: 0L }
                    }
                    val seasons = loaded.seasons
                    // A stored index beyond the current season count falls back to the first
                    // season.
                    val current = seasons.getOrNull(seasonIndex.intValue) ?: seasons.first()
                    // Playlist position of the current season's first episode, so episode i of
                    // this season is playlist index firstOfSeason + i. For example, with seasons
                    // of 3 and 4 episodes and the second season shown, this is 3 and its second
                    // episode is index 4.
                    val firstOfSeason = playlist.indexOfFirst { it.id == current.episodes.first().id }
                    val listState = rememberLazyListState()
                    // Runs again only when the resume target changes, and does nothing when there
                    // is none.
                    LaunchedEffect(resume) {
                        val target = resume?.index ?: return@LaunchedEffect
                        val season = seasons.indexOfFirst { s -> s.episodes.any { it.id == playlist[target].id } }
                        // Switches to the resumed episode's season only when no season choice is
                        // stored yet, so a choice already kept for this series wins.
                        if (season >= 0 && state.focusMemory[seasonKey] == null) seasonIndex.intValue = season
                        // The offset within the season is passed, and the LazyColumn below has one
                        // header item before the episode rows.
                        ScrollListToEpisode(listState, 1, target - firstOfSeason).invoke()
                    }
                    // One scrolling list: a header item, one row per episode of the current
                    // season, then the credits.
                    LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(horizontal = 24.dp, vertical = 12.dp)) {
                        item {
                            Column {
                                MetaChips(loaded.meta)
                                Spacer(Modifier.height(10.dp))
                                loaded.plot?.let { Text(it, color = Cm.text, fontSize = 15.sp, maxLines = 5, overflow = TextOverflow.Ellipsis) }
                                Spacer(Modifier.height(14.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                    // Without a resume target, playback starts at index 0, the
                                    // first episode of the first season.
                                    val start = resume?.index ?: 0
                                    DetailPrimaryButton(
                                        if (resume != null) "Reprendre · ${playlist[start].name}" else "Lire",
                                        AppIcons.play, Modifier,
                                    ) { state.play(source, playlist, start) }
                                    DetailButton(
                                        label = if (isFav) "Dans ma liste" else "Ajouter à ma liste",
                                        icon = if (isFav) AppIcons.star else AppIcons.starBorder,
                                        iconTint = if (isFav) Cm.cyan else Cm.text,
                                        modifier = Modifier,
                                        onClick = { state.library.toggleFavorite(source.id, series) },
                                    )
                                }
                                Spacer(Modifier.height(14.dp))
                                // The season tabs share seasonIndex and seasonKey with this
                                // screen, so the rows below follow the tab chosen there.
                                val seasonItem = SeasonItemContent(seasons, seasonIndex, state, seasonKey)
                                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Keyed by season number, which therefore must be unique among
                                    // the seasons.
                                    items(seasons.size, key = { seasons[it].number }) { seasonItem(this, it) }
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                        // Keyed by episode id, so a row keeps its state while the list changes.
                        items(current.episodes.size, key = { current.episodes[it].id }) { i ->
                            val episode = current.episodes[i]
                            val key = keyOf(episode)
                            // Progress and watched status are looked up with the same
                            // source|episode key used for resume.
                            EpisodeRow(episode, state.library.progress(key), state.library.isWatched(key)) {
                                // Plays the full playlist from this episode's global index, so the
                                // next episode follows even past the season's end.
                                state.play(source, playlist, firstOfSeason + i)
                            }
                        }
                        // Only director and cast are passed, and the third slot is left null.
                        item { InfoColumn(loaded.director, loaded.cast, null, Modifier.padding(top = 16.dp).fillMaxWidth()) }
                    }
                }
            }
        }
    }
}

/**
 * One clickable episode row: a number label, the title, a progress bar while the episode is partly
 * watched, and a watched mark once it is finished.
 */
@Composable
private fun EpisodeRow(episode: Channel, progress: Float?, watched: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp).tvClickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An episode without a number gets an empty label that still takes the 48 dp width, so
        // titles stay aligned.
        Text(episode.number?.let { "É$it" } ?: "", Modifier.width(48.dp), color = Cm.cyan, fontWeight = FontWeight.Bold)
        Column(Modifier.weight(1f)) {
            Text(episode.name, color = Cm.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The bar appears only when a progress value exists and the episode is not watched; a
            // watched episode shows the mark below instead.
            if (progress != null && !watched) {
                LinearProgressIndicator(progress = { progress }, Modifier.padding(top = 4.dp).width(160.dp).height(3.dp), color = Cm.cyan, trackColor = Cm.surfaceHigher)
            }
        }
        if (watched) Text("✓ Vu", color = Cm.success, fontSize = 13.sp)
    }
}
