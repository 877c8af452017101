package fr.brariro.soufflytv.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.kindLabel
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.platform.nowMillis
import kotlinx.coroutines.delay

/**
 * Navigation dans une source : onglets des rubriques (direct, films, séries) et des pages
 * (ma liste, historique, recherche, guide, replay), accueil, puis catégories et chaînes.
 */
@Composable
fun BrowserScreen(state: AppState, source: Source) {
    val model = remember(source) { state.browser(source) }
    LaunchedEffect(model) {
        model.start()
        // A source without films or series has no home rows: it opens on its channels.
        if (Section.MOVIES in model.sections || Section.SERIES in model.sections) model.loadHome()
        else model.selectSection(Section.LIVE)
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wide = maxWidth >= 720.dp
        model.wide = wide
        Column(Modifier.fillMaxSize()) {
            TopBar(source.name, if (isTvBuild()) null else state::back, eyebrow = source.kindLabel)
            BrowserTabs(model)
            CyanLine()
            val content = Modifier.weight(1f).fillMaxWidth()
            val page = model.extraPage
            when {
                page != null -> ExtraPageContent(state, source, model, page, content, compact = !wide)
                model.showHome -> BrowserHome(state, source, model, content)
                else -> BrowserSection(state, source, model, wide, content)
            }
        }
    }
}

/** Onglets : une pastille par rubrique de la source, puis les pages ; le guide et le replay en direct seulement. */
@Composable
private fun BrowserTabs(model: BrowserModel) {
    val onSection = model.extraPage == null && !model.showHome
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        model.sections.forEach { s -> Pill(s.label, onSection && model.section == s) { model.selectSection(s) } }
        Pill("Ma liste", model.extraPage == ExtraPage.MY_LIST) { model.openExtra(ExtraPage.MY_LIST) }
        Pill("Historique", model.extraPage == ExtraPage.HISTORY) { model.openExtra(ExtraPage.HISTORY) }
        Pill("Recherche", model.extraPage == ExtraPage.SEARCH) { model.openExtra(ExtraPage.SEARCH) }
        if (Section.LIVE in model.sections) {
            Pill("Guide TV", model.extraPage == ExtraPage.GUIDE) { model.openExtra(ExtraPage.GUIDE) }
        }
        if (model.replayAvailable) {
            Pill("Replay", model.extraPage == ExtraPage.REPLAY) { model.openExtra(ExtraPage.REPLAY) }
        }
    }
}

/** Accueil : les films et séries les plus récents et les films les mieux notés ; le carrousel sur téléphone. */
@Composable
private fun BrowserHome(state: AppState, source: Source, model: BrowserModel, modifier: Modifier) {
    Column(modifier.verticalScroll(rememberScrollState())) {
        if (!isTvBuild() && model.homeNewMovies.isNotEmpty()) {
            PhoneFeaturedCarousel(state, source, model, model.homeNewMovies)
        }
        if (model.homeLoading) LoadingBox("Chargement…")
        listOf(
            "Films récents" to model.homeNewMovies,
            "Films les mieux notés" to model.homeTopMovies,
            "Séries récentes" to model.homeNewSeries,
        ).filter { it.second.isNotEmpty() }.forEach { (title, items) ->
            HomeRow(title) {
                items.forEachIndexed { index, item ->
                    Box(Modifier.width(132.dp)) {
                        PosterCard(
                            item,
                            inFavorites = model.isFavorite(item),
                            onClick = { state.openItem(source, items, index) },
                            onFavoriteToggle = { model.toggleFavorite(item) },
                        )
                    }
                }
            }
        }
    }
}

/** Une rubrique : le rail des catégories et la liste de la catégorie ouverte (l'une ou l'autre en étroit). */
@Composable
private fun BrowserSection(state: AppState, source: Source, model: BrowserModel, wide: Boolean, modifier: Modifier) {
    if (model.section == Section.LIVE) LaunchedEffect(model) { model.ensureEpg() }
    Row(modifier) {
        if (wide || !model.showChannels) {
            CategoryPane(model, if (wide) Modifier.width(280.dp).fillMaxHeight() else Modifier.fillMaxSize())
        }
        if (wide || model.showChannels) {
            ChannelPane(state, source, model, wide, Modifier.weight(1f).fillMaxHeight())
        }
    }
}

@Composable
private fun CategoryPane(model: BrowserModel, modifier: Modifier) {
    val error = model.error
    when {
        model.categoriesLoading && model.categories.isEmpty() -> Box(modifier) { LoadingBox("Chargement des catégories…") }
        error != null && model.categories.isEmpty() -> Box(modifier) { ErrorBox(error, model::retry) }
        else -> {
            val selectedFocus = remember { FocusRequester() }
            val selectedFocused = remember { mutableStateOf(false) }
            val items = model.categories
            val row = CategoryPaneItem(items, model, selectedFocus, selectedFocused)
            LazyColumn(modifier, state = model.categoryListState, contentPadding = PaddingValues(8.dp)) {
                items(items.size, key = { items[it].id }) { row(this, it) }
            }
        }
    }
}

/** Chaînes de la catégorie : liste avec l'émission en cours en direct, affiches pour les films et séries. */
@Composable
private fun ChannelPane(state: AppState, source: Source, model: BrowserModel, wide: Boolean, modifier: Modifier) {
    val selected = model.selected ?: return Box(modifier) { EmptyHint("Choisis une catégorie.") }
    val channels = model.visibleChannels()
    val error = model.error
    val settings = state.settings.value
    when {
        model.channelsLoading && channels.isEmpty() -> Box(modifier) { LoadingBox("Chargement…") }
        error != null && channels.isEmpty() -> Box(modifier) { ErrorBox(error, model::retry) }
        selected.id == NOW_ON -> NowOnPage(state, source, model, channels, modifier)
        channels.isEmpty() -> Box(modifier) { EmptyHint("Rien dans « ${selected.name} ».") }
        model.section == Section.LIVE -> Column(modifier) {
            val preview = model.previewChannel
            val previewMode = wide && settings.livePreview
            if (previewMode && preview != null) {
                LivePreview(state, model, preview, channels.indexOf(preview).coerceAtLeast(0), Modifier.fillMaxWidth().height(200.dp))
            }
            // The programme on now is read again every 30 s, when the clock ticks.
            val clock = remember { mutableLongStateOf(nowMillis()) }
            LaunchedEffect(Unit) { while (true) { delay(30_000); clock.longValue = nowMillis() } }
            val filtered = remember(channels) { derivedStateOf { channels } }
            val row = channelPaneItem(channels, settings.epgInLists, model, previewMode, state, source, filtered, clock)
            LazyColumn(Modifier.fillMaxSize(), state = model.channelListState, contentPadding = PaddingValues(8.dp)) {
                items(channels.size, key = { channels[it].id }) { row(this, it) }
            }
        }
        else -> LazyVerticalGrid(
            GridCells.Adaptive(if (wide) 140.dp else 108.dp),
            modifier,
            state = model.posterGridState,
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            itemsIndexed(channels, key = { _, c: Channel -> c.id }) { index, channel ->
                PosterCard(
                    channel,
                    inFavorites = model.isFavorite(channel),
                    onClick = { state.openItem(source, channels, index) },
                    onFavoriteToggle = { model.toggleFavorite(channel) },
                )
            }
        }
    }
}
