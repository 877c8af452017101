/*
 * Draws the browser's secondary pages for one source (favorites, watch history and search), and
 * the dispatcher also routes the guide and replay pages. Each page calls rememberPageFocus, which
 * installs a focus-entry hook on BrowserModel and returns a modifier. The page attaches that
 * modifier to one element: the first card, or the search field. Lists come from state.library
 * filtered by source id, clicks go back to AppState.play or openItem, and favorite toggles go to
 * the model. The search text and results are stored on the model, while a local flag tracks a
 * search in progress.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.formatClock
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Picks the page composable for the selected ExtraPage and hands it the shared state, source and
 * model. HistoryPage is the only page called without the compact flag.
 */
@Composable
fun ExtraPageContent(
    state: AppState,
    source: Source,
    model: BrowserModel,
    page: ExtraPage,
    modifier: Modifier,
    compact: Boolean
) {
    when (page) {
        ExtraPage.MY_LIST -> MyListPage(state, source, model, modifier, compact)
        ExtraPage.HISTORY -> HistoryPage(state, source, model, modifier)
        ExtraPage.SEARCH -> SearchPage(state, source, model, modifier, compact)
        ExtraPage.GUIDE -> GuidePage(state, source, model, modifier, compact)
        ExtraPage.REPLAY -> ReplayPage(state, source, model, modifier, compact)
    }
}

// ---- Barre de titre commune (icône + libellé + sous-titre) ------------------

@Composable
private fun PageTitle(vector: ImageVector, title: String, subtitle: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative, so it gets a null contentDescription and the title text carries
        // the meaning.
        Icon(vector, contentDescription = null, modifier = Modifier.size(26.dp),
            tint = Cm.cyan)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = Cm.text, fontSize = 22.sp,
                fontWeight = FontWeight.Bold)
            // With a null subtitle the column holds only the title line.
            if (subtitle != null) {
                Text(subtitle, color = Cm.textMuted, fontSize = 13.sp)
            }
        }
    }
}

/** Gestion du focus standard pour la zone de contenu d'une page simple. */
@Composable
private fun rememberPageFocus(
    model: BrowserModel,
    vararg keys: Any?
): Pair<FocusRequester, Modifier> {
    // The same requester is kept across recompositions, so the hook set below and the returned
    // modifier always point at one instance.
    val requester = remember { FocusRequester() }
    // Set by the onFocusChanged modifier below and read lazily through the lambda, so KeepFocus
    // sees the current value rather than a snapshot.
    val focused = remember { mutableStateOf(false) }
    // Extra keys come from the caller; pages pass e.g. favorites.isEmpty() so a switch between
    // empty and filled content changes what KeepFocus is keyed on.
    KeepFocus(requester, model.contentFocusToken, *keys, focused = { focused.value })
    // Keyed on the model: if the model instance changes, the old hook is cleared and a new one is
    // installed.
    DisposableEffect(model) {
        // Returns false instead of throwing when requestFocus fails, e.g. when the list is empty
        // and the focus modifier is attached to nothing.
        model.enterContent = { runCatching { requester.requestFocus() }.isSuccess }
        // Clearing on dispose stops the model from keeping a lambda whose requester belongs to a
        // page that has left the composition.
        onDispose { model.enterContent = null }
    }
    val focusModifier = Modifier
        .focusRequester(requester)
        .onFocusChanged { focused.value = it.isFocused }
    return requester to focusModifier
}

// ---- Ma liste ---------------------------------------------------------------

@Composable
private fun MyListPage(
    state: AppState,
    source: Source,
    model: BrowserModel,
    modifier: Modifier,
    compact: Boolean
) {
    val library = state.library
    // Only favorites of the current source are kept, in the library's order.
    val favorites = library.favorites.filter { it.sourceId == source.id }.map { it.channel }
    val (_, focusModifier) = rememberPageFocus(model, favorites.isEmpty())

    // Live channels go to the top row; every other type (movies, series, episodes) goes to the
    // poster grid.
    val live = favorites.filter { it.type == ItemType.LIVE }
    val replay = favorites.filter { it.type != ItemType.LIVE }

    Column(modifier = modifier) {
        PageTitle(
            AppIcons.star, "Ma liste",
            "Appui long sur une affiche ou une chaîne pour l'ajouter ou la retirer"
        )
        // In the empty case the focus modifier is attached to nothing, so enterContent reports
        // failure.
        if (favorites.isEmpty()) {
            EmptyHint(
                "Ta liste est vide.\nAjoute des chaînes, des films ou des séries " +
                    "avec l'étoile ou un appui long."
            )
        } else {
            // Une seule grille : les titres de section occupent toute la largeur.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (compact) 104.dp else 140.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp)
            ) {
                if (live.isNotEmpty()) {
                    // maxLineSpan makes the channel row take a whole grid line instead of one
                    // adaptive cell.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        HomeRow("Chaînes (${live.size})") {
                            // The whole live list plus the index goes to play, so tapping the
                            // third channel passes index 2 within the live favorites.
                            live.forEachIndexed { index, channel ->
                                LiveCard(
                                    channel,
                                    modifier = if (index == 0) focusModifier else Modifier
                                ) { state.play(source, live, index) }
                            }
                        }
                    }
                }
                if (replay.isNotEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(
                            "FILMS ET SÉRIES (${replay.size})",
                            color = Cm.cyan,
                            style = monoLabel,
                            modifier = Modifier.padding(start = 8.dp, top = 16.dp, bottom = 4.dp)
                        )
                    }
                    // Keys are "v|" plus the channel id, so ids must be unique among replay
                    // favorites because the lazy grid rejects duplicate keys.
                    itemsIndexed(replay, key = { _, channel -> "v|${channel.id}" }) { index, channel ->
                        PosterCard(
                            channel, inFavorites = true,
                            modifier = if (index == 0 && live.isEmpty()) focusModifier else Modifier,
                            onClick = { state.openItem(source, replay, index) },
                            onFavoriteToggle = { model.toggleFavorite(channel) }
                        )
                    }
                }
            }
        }
    }
}

// ---- Historique -------------------------------------------------------------

@Composable
private fun HistoryPage(
    state: AppState,
    source: Source,
    model: BrowserModel,
    modifier: Modifier
) {
    val library = state.library
    // Les épisodes ne sont listés que s'il n'y a qu'une seule section.
    val recents = library.recents
        .filter {
            // With, say, three sections, episode entries are dropped and live, movie and series
            // entries stay; with exactly one section, every entry of this source is kept.
            it.sourceId == source.id && (model.sections.size == 1 || it.channel.type != ItemType.EPISODE)
        }
    val (_, focusModifier) = rememberPageFocus(model, recents.isEmpty())

    Column(modifier = modifier) {
        PageTitle(
            AppIcons.history, "Historique",
            "Ce que tu as regardé récemment, du plus récent au plus ancien"
        )
        if (recents.isEmpty()) {
            EmptyHint(
                "Rien pour l'instant : les chaînes, films et épisodes regardés " +
                    "s'afficheront ici."
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The key combines type and id, so a channel and a movie that share an id do not
                // collide in the list.
                itemsIndexed(recents, key = { _, entry ->
                    "${entry.channel.type}|${entry.channel.id}"
                }) { index, _ ->
                    HistoryItemContent(recents, source, library, focusModifier, recents, state)(this, index)
                }
            }
        }
    }
}

/** Ligne d'historique : vignette + titre + quand + progression visuelle. */
@Composable
fun HistoryRow(
    channel: Channel,
    time: Long,
    progress: Float?,
    watched: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes before tvClickable, and the 8 dp padding comes after it, so the
    // padding lies inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(modifier)
            .tvClickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A 128 dp wide thumbnail at 16:9 is about 72 dp tall.
        Box(
            modifier = Modifier
                .width(128.dp)
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(10.dp))
                .background(Cm.surfaceHigher),
            contentAlignment = Alignment.Center
        ) {
            // Live entries show the channel logo; other types show a play icon that the poster,
            // when present, covers.
            if (channel.type == ItemType.LIVE) {
                ChannelLogo(channel.logo, channel.name, size = 52.dp)
            } else {
                Icon(
                    AppIcons.play, null, Modifier.size(30.dp),
                    tint = Cm.cyan.copy(alpha = 0.5f)
                )
                // Affiche par-dessus l'icône de repli.
                if (channel.logo != null) {
                    AsyncImage(
                        model = channel.logo,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                }
                // The bar appears only for a partly watched item; a watched item or one without
                // progress shows no bar.
                if (progress != null && !watched) {
                    Box(
                        modifier = Modifier.align(Alignment.BottomStart)
                            .fillMaxWidth().height(4.dp)
                            .background(Color.Black.copy(alpha = 0.6f))
                    ) {
                        Box(
                            modifier = Modifier.fillMaxWidth(progress)
                                .fillMaxHeight().background(Cm.cyan)
                        )
                    }
                }
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                channel.name, color = Cm.text, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            // This when expression must cover every ItemType, so adding a type to ItemType
            // requires a new label here.
            val typeLabel = when (channel.type) {
                ItemType.LIVE -> "Chaîne"
                ItemType.MOVIE -> "Film"
                ItemType.SERIES -> "Série"
                ItemType.EPISODE -> "Épisode"
            }
            // Live entries never show a percentage, and "watched" takes priority over progress.
            // For example, progress 0.376 becomes "37 % vu" because toInt truncates.
            val percent = if (channel.type == ItemType.LIVE) {
                null
            } else if (watched) {
                "✓ vu"
            } else if (progress != null) {
                "${(progress * 100).toInt()} % vu"
            } else {
                null
            }
            // Null parts are dropped, giving e.g. "Film · 37 % vu · " followed by the formatted
            // time, or "Chaîne · " followed by the time.
            val detail = listOfNotNull(typeLabel, percent, formatClock(time)).joinToString(" · ")
            Text(
                detail,
                color = if (watched) Cm.success else Cm.textMuted,
                maxLines = 1,
                style = monoLabel
            )
        }
        Icon(AppIcons.play, "Lire", Modifier.size(24.dp), tint = Cm.cyan)
    }
}

// ---- Recherche --------------------------------------------------------------

@Composable
private fun SearchPage(
    state: AppState,
    source: Source,
    model: BrowserModel,
    modifier: Modifier,
    compact: Boolean
) {
    val (_, focusModifier) = rememberPageFocus(model)
    // The in-progress flag is local, so it resets when the page leaves the composition, while the
    // query and results stay on the model.
    var searching by remember { mutableStateOf(false) }
    val query = model.searchText

    // Recherche à la frappe, débouncée (450 ms).
    LaunchedEffect(query) {
        // The length is checked after trimming, so " a " counts as one letter and clears the
        // results.
        if (query.trim().length < 2) {
            model.searchResults = null
            searching = false
            return@LaunchedEffect
        }
        delay(450)
        // The flag is set only after the delay, so while typing the previous results stay visible
        // without a loading state.
        searching = true
        try {
            model.searchResults = model.search(query)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            model.searchResults = SearchResults(emptyList(), emptyList(), emptyList())
        } finally {
            // Runs on cancellation too, and a newer block sets the flag back to true after its own
            // delay.
            searching = false
        }
    }

    Column(modifier = modifier) {
        PageTitle(
            AppIcons.search, "Recherche",
            "Chaînes, films et séries de ce compte"
        )
        SearchField(
            value = query,
            onValueChange = { model.searchText = it },
            placeholder = "Titre d'un film, d'une série, nom d'une chaîne…",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .then(focusModifier)
        )
        val hits = model.searchResults
        // The full loading box appears only when there are no earlier results; otherwise the old
        // results stay and "Mise à jour…" is shown below them.
        if (searching && hits == null) {
            LoadingBox("Recherche…")
        } else if (query.trim().length < 2) {
            EmptyHint("Tape au moins deux lettres.")
        } else if (hits == null) {
            // Recherche en attente du délai de frappe.
            Spacer(Modifier.height(1.dp))
        } else if (hits.isEmpty()) {
            EmptyHint("Aucun résultat pour « ${query.trim()} ».")
        } else {
            // A plain scrolling column composes every row at once, unlike the lazy lists used by
            // the other pages.
            Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                if (hits.live.isNotEmpty()) {
                    HomeRow("TV en direct (${hits.live.size})") {
                        hits.live.forEachIndexed { index, channel ->
                            LiveCard(channel, Modifier) { state.play(source, hits.live, index) }
                        }
                    }
                }
                val cardWidth = if (compact) 108.dp else 132.dp
                // Movies and series share this loop, and each poster opens inside its own list, so
                // the index counts within movies or within series only.
                for ((label, items) in listOf(
                    "Films" to hits.movies,
                    "Séries" to hits.series
                )) {
                    if (items.isNotEmpty()) {
                        HomeRow("$label (${items.size})") {
                            items.forEachIndexed { index, channel ->
                                Box(Modifier.width(cardWidth), contentAlignment = Alignment.TopStart) {
                                    PosterCard(
                                        channel,
                                        inFavorites = model.isFavorite(channel),
                                        onClick = { state.openItem(source, items, index) },
                                        onFavoriteToggle = { model.toggleFavorite(channel) }
                                    )
                                }
                            }
                        }
                    }
                }
                // Shown only while a newer search runs over results that are already displayed.
                if (searching) {
                    Text(
                        "Mise à jour…",
                        color = Cm.textMuted,
                        style = monoLabel,
                        modifier = Modifier.padding(20.dp)
                    )
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
