package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.data.IptvProvider
import fr.brariro.soufflytv.data.LibraryEntry
import fr.brariro.soufflytv.data.LibraryStore
import fr.brariro.soufflytv.data.ParentalControl
import fr.brariro.soufflytv.data.ParentalLock
import fr.brariro.soufflytv.data.SettingsStore
import fr.brariro.soufflytv.data.groupVariants
import fr.brariro.soufflytv.data.isAdultCategory
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.MovieInfo
import fr.brariro.soufflytv.model.Section
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val HOME_ROW = 24

/** Cap on search results. */
private const val SEARCH_LIMIT = 40

/**
 * Special category ids (non-real categories selectable from the categories rail).
 */
internal const val FAVORITES = "__fav__"
internal const val RECENTS = "__recent__"
internal const val ALL_CATEGORIES = "__all__"
/** "On now" category id. */
internal const val NOW_ON = "__now__"

/**
 * NOW_ON is deliberately absent: only favorites, recents and all-categories count as special here.
 */
internal fun isSpecialCategory(id: String): Boolean =
    id == FAVORITES || id == RECENTS || id == ALL_CATEGORIES

/** Guide rows: the variants of one service (SD, HD…) grouped, one row each. */
private fun buildGuideGroups(channels: List<Channel>): List<ChannelGroup> = groupVariants(channels)

/** Replay channels grouped the same way, so a service with archive shows once. */
private fun buildReplayGroups(channels: List<Channel>): List<ChannelGroup> = groupVariants(channels)

/** Logique & état de navigation partagés entre les UI. */
class BrowserModel(
    val provider: IptvProvider,
    private val scope: CoroutineScope,
    private val sourceId: String,
    private val library: LibraryStore,
    private val settings: SettingsStore,
    private val parental: ParentalControl,
) {
    val sections = provider.sections

    /**
     * This throws if the provider has no sections.
     */
    var section by mutableStateOf(sections.first()); private set
    /** Catégories fournies par la source, non préfixées. Vide jusqu'au premier
     *  chargement réussi de la rubrique. */
    private var providerCategories by mutableStateOf<List<Category>>(emptyList())
    private var adultIds: Set<String> = emptySet()   // ids des catégories « adulte »

    var loadedOnce by mutableStateOf(false); private set
    var selected by mutableStateOf<Category?>(null); private set
    var channels by mutableStateOf<List<Channel>>(emptyList()); private set
    var categoriesLoading by mutableStateOf(false); private set
    var channelsLoading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /** Incrémenté à chaque rafraîchissement EPG. */
    var epgVersion by mutableIntStateOf(0); private set
    /** Requête de recherche dans la liste des chaînes (vide = pas de filtre). */
    var query by mutableStateOf("")
    /** Mise en page large. */
    var wide by mutableStateOf(true)
    /** Liste des chaînes affichée. */
    var showChannels by mutableStateOf(false)

    // ── Accueil ─────────────────────────────────────────────────────────────
    var showHome by mutableStateOf(true)
    var homeNewMovies by mutableStateOf<List<Channel>>(emptyList()); private set
    var homeNewSeries by mutableStateOf<List<Channel>>(emptyList()); private set
    var homeTopMovies by mutableStateOf<List<Channel>>(emptyList()); private set
    var homeLoading by mutableStateOf(false); private set
    /** Clé du poster de l'accueil d'où l'on est parti ;
     *  null = retour en haut de l'accueil. */
    var homeReturnKey by mutableStateOf<String?>(null)
    /** Entier incrémenté pour demander le déplacement du focus dans
     *  le panneau de contenu. */
    var contentFocusToken by mutableIntStateOf(0); private set

    /** Callback posé par l'UI pour déplacer le focus vers le contenu. */
    var enterContent: (() -> Boolean)? = null
    /** Quitte le contenu vers les onglets ; posé par la page affichée (le guide) tant qu'elle l'est. */
    var onLeaveContent: (() -> Boolean)? = null
    /** Callback posé par l'UI pour aller sur les posters de la grille. */
    var enterPosters: (() -> Boolean)? = null
    /** Page transverse plein écran, null sinon. */
    var extraPage by mutableStateOf<ExtraPage?>(null); private set

    // ── Recherche globale ───────────────────────────────────────────────────
    var searchText by mutableStateOf("")
    var searchResults by mutableStateOf<SearchResults?>(null)

    // ── TV en direct : guide TV (programme · grille) ─────────────────────────
    var guideCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var guideCategory by mutableStateOf<Category?>(null); private set
    var guideGroups by mutableStateOf<List<ChannelGroup>>(emptyList()); private set
    var guideLoading by mutableStateOf(false); private set
    var guideError by mutableStateOf<String?>(null); private set
    /** Début de la fenêtre horaire affichée. */
    var guideViewStart by mutableLongStateOf(0L)
    /** Chaîne + créneau pour lesquels le détail doit s'ouvrir. */
    var guideSelection by mutableStateOf<GuideSelection?>(null)
    val guideListState = LazyListState()
    private var guideStarted = false
    private var guideJob: Job? = null

    // ── TV : TV de rattrapage (catchup) ─────────────────────────────────────
    /** Vrai quand la source propose le replay. */
    var replayAvailable by mutableStateOf(false); private set
    var replayGroups by mutableStateOf<List<ChannelGroup>>(emptyList()); private set
    var replayCategories by mutableStateOf<List<Category>>(emptyList()); private set
    var replayCategory by mutableStateOf<Category?>(null); private set
    var replayLoading by mutableStateOf(false); private set
    /** Groupe de chaînes ouvert ; jour sélectionné dans ce groupe. */
    var replayGroupKey by mutableStateOf<String?>(null)
    var replayDay by mutableStateOf<String?>(null)
    val replayListState = LazyListState()
    private var replayChecked = false
    private var replayStarted = false
    private var replayAll: List<Channel> = emptyList()

    /** Chaîne en aperçu. */
    var previewChannel by mutableStateOf<Channel?>(null)
    /** Film/série affiché dans le panneau hero. null = défaut. */
    var heroItem by mutableStateOf<Channel?>(null)
    /** Index du film/série sous le focus. */
    var heroIndex by mutableIntStateOf(0)
    /** Élément sur lequel l'UI replace le focus au retour. */
    var returnFocusId by mutableStateOf<String?>(null)

    /** Cache des fiches détaillées (vidé au-delà de 400 entrées). */
    private val details = HashMap<String, MovieInfo>()

    // États des listes paresseuses, défilées/focalisées par les UI.
    val categoryListState = LazyListState()
    val channelListState = LazyListState()
    val posterGridState = LazyGridState()

    private var started = false

    private fun adultHidden() = settings.value.hideAdult || parental.locks(ParentalLock.ADULT)
    /**
     * This is true only under the parental lock. hideAdult alone hides these categories instead of
     * locking them.
     */
    fun isLocked(category: Category) = category.id in adultIds && parental.locks(ParentalLock.ADULT)

    fun openExtra(page: ExtraPage) {
        extraPage = page
        contentFocusToken++
    }

    /** Catégories affichées dans la barre latérale : spéciales + provider (filtrées des « adultes » si réglage). */
    val categories: List<Category>
        get() {
            if (!loadedOnce) return emptyList()   // 1er chargement en cours
            val allLabel = when (section) {
                Section.LIVE -> "Toutes les chaînes"
                Section.MOVIES -> "Tous les films"
                Section.SERIES -> "Toutes les séries"
            }
            val hidden = library.hiddenIds(sourceId, section)
            // The sidebar hides adult categories only for the hideAdult setting. Under the
            // parental lock alone they stay listed, and select() asks for the code through
            // isLocked.
            val provider = providerCategories.filterNot {
                // Masquées par l'utilisateur : jamais dans la barre.
                (settings.value.hideAdult && it.id in adultIds) || it.id in hidden
            }
            // Guide local : « En ce moment » montre ce qui passe maintenant.
            val onNow = section == Section.LIVE && this.provider.hasLocalEpg
            val special = listOfNotNull(
                Category("__now__", "En ce moment").takeIf { onNow },
                Category("__fav__", "Favoris"),
                Category("__recent__", "Historique"),
                Category("__all__", allLabel),
            )
            return special + provider
        }

    /** Nombre de catégories de la source affichées (hors catégories spéciales). */
    val providerCategoryCount: Int
        get() = categories.count { it.id != "__now__" && it.id != "__fav__" && it.id != "__recent__" && it.id != "__all__" }

    /**
     * This counts every hidden id stored for this source and section.
     */
    val hiddenCount: Int get() = library.hiddenIds(sourceId, section).size

    fun start() {
        if (started) return
        started = true
        loadCategories()
        checkReplay()
    }

    fun retry() {
        error = null
        // Catégories déjà chargées → rejouer la catégorie sélectionnée ; sinon recharger la rubrique.
        val s = selected
        if (loadedOnce && s != null) select(s) else loadCategories()
    }

    /** Change de rubrique : réinitialise la navigation et recharge les catégories. */
    fun selectSection(target: Section) {
        // These resets run even when target is the current section, so the tab returns to its
        // content.
        showHome = false
        extraPage = null
        returnFocusId = null
        contentFocusToken++
        if (target == section) return
        section = target
        // Clearing these makes categories empty until the reload finishes.
        providerCategories = emptyList()
        loadedOnce = false
        channels = emptyList()
        selected = null
        showChannels = false
        query = ""
        heroItem = null
        returnFocusId = null
        scope.launch {
            categoryListState.scrollToItem(0)
        }
        loadCategories()
    }

    fun select(category: Category) {
        if (isLocked(category)) {
            // openCategory runs only after the guard lets it through.
            parental.guard(ParentalLock.ADULT, "Ouvrir « ${category.name} »") { openCategory(category) }
            return
        }
        openCategory(category)
    }

    private fun openCategory(category: Category) {
        // Reopening the same category keeps scroll and hero but still reloads its channels.
        val same = selected?.id == category.id
        selected = category; showChannels = true; query = ""
        if (!same) {
            // Nouvelle catégorie → repart en haut.
            heroItem = null; heroIndex = 0; returnFocusId = null
            scope.launch { channelListState.scrollToItem(0); posterGridState.scrollToItem(0) }
        }
        // Garde Job/token : les ouvertures rapprochées ne laissent survivre qu'une charge.
        channelsJob?.cancel()
        // Each open bumps the token. A cancelled or superseded load sees a newer token and leaves
        // channelsLoading alone, so the spinner belongs to the latest load only.
        val token = ++channelsToken
        if (category.id == "__fav__" || category.id == "__recent__") {
            channels = emptyList(); channelsLoading = false; error = null
            // La liste vient de la bibliothèque (visibleChannels).
        } else channelsJob = scope.launch {
            channelsLoading = true; channels = emptyList(); error = null
            try {
                // Both "__all__" and "__now__" ask the provider for the whole section by passing
                // null.
                channels = provider.channels(section, category.id.takeIf { it != "__all__" && it != "__now__" })
            } catch (e: CancellationException) {
                // Seul le dernier chargement remet channelsLoading à false.
                if (token == channelsToken) channelsLoading = false
                throw e
            } catch (e: Throwable) { error = e.toUserMessage() }
            // The error path reaches here too, so loading ends on failure as well.
            if (token == channelsToken) channelsLoading = false
        }
    }

    private var channelsJob: Job? = null; private var channelsToken = 0
    /** Job en cours du chargement des catégories ([loadCategories]). */
    private var categoriesJob: Job? = null; private var categoriesToken = 0

    /** Bouton Retour : renvoie true s'il reste un cran de navigation à remonter. */
    fun consumeBack(): Boolean = when {
        // Order matters. In the narrow layout, Back on a replay group first returns to the group
        // list before the page itself is closed.
        extraPage == ExtraPage.REPLAY && !wide && replayGroupKey != null -> {
            replayGroupKey = null; replayDay = null; true   // jours → groupes
        }
        extraPage != null -> { goHome(); true }
        // In the narrow layout, the channel list closes back to the categories before Back goes
        // home.
        !wide && showChannels && !showHome -> { showChannels = false; true }
        !showHome -> { goHome(); true }
        else -> false
    }

    /** Chaînes effectivement affichées : catalogue ou favoris locaux, plus filtre recherche. */
    fun visibleChannels(): List<Channel> {
        val id = selected?.id
        val base = when (id) {
            "__fav__" -> fromLibrary(library.favorites, section)
            "__recent__" -> fromLibrary(library.recents, section, dedup = true)
            else -> channels
        }
        // Catégories masquées : leurs items sont écartés, sauf dans favoris/historique.
        val tvDefer = id == "__fav__" || id == "__recent__"
        // User-hidden categories do not apply to favourites and history, so an item saved there
        // stays visible after its category is hidden.
        val hidden = if (tvDefer) emptySet() else library.hiddenIds(sourceId, section)
        // Adult items are dropped for either hideAdult or the parental lock, even inside
        // favourites and history. With no adult ids known, nothing is dropped.
        val deferAdult = adultHidden() && adultIds.isNotEmpty()
        val afterCats = if (!deferAdult && hidden.isEmpty()) base
                        else base.filterNot { it.categoryId != null && (deferAdult && it.categoryId in adultIds || it.categoryId in hidden) }
        val q = query.trim()
        return if (q.isEmpty()) afterCats else afterCats.filter { it.name.contains(q, ignoreCase = true) }
    }

    /** Chaînes de la bibliothèque pour cette source et cette rubrique. */
    private fun fromLibrary(entries: List<LibraryEntry>, target: Section, dedup: Boolean = false): List<Channel> {
        // A source with one section holds everything in it, so the type is not checked.
        val single = sections.size == 1   // une seule rubrique → pas de filtre par type
        val filtered = entries.filter {
            it.sourceId == sourceId
                && (single || target.types.contains(it.channel.type))
                && (!dedup || single || it.channel.type != ItemType.EPISODE)   // historique sans épisodes
        }
        return filtered.map { it.channel }
    }

    /** Catégories « spéciales » d'une rubrique (pas de chargement provider). */
    private fun specialCategories(target: Section): List<Category> {
        val allLabel = when (target) {
            Section.LIVE -> "Toutes les chaînes"; Section.MOVIES -> "Tous les films"; Section.SERIES -> "Toutes les séries"
        }
        return listOf(
            Category("__fav__", "Favoris"),
            Category("__recent__", "Historique"),
            Category("__all__", allLabel),
        )
    }

    /** Catégories d'une rubrique (spéciales + provider, filtrées des « adultes » si réglage). */
    suspend fun groupsFor(target: Section): List<Category> {
        val provider = provider.categories(target)
        val hidden = library.hiddenIds(sourceId, target)
        val adultHidden = adultHidden()
        // Adult categories are found by name here, not through adultIds, because target may differ
        // from the loaded section. Unlike the sidebar, this list has no « En ce moment » entry.
        return specialCategories(target) + provider.filterNot {
            (adultHidden && isAdultCategory(it.name)) || it.id in hidden   // masquées par l'utilisateur
        }
    }

    /** Chaînes d'une catégorie donnée d'une rubrique (spéciale → favoris/historique, sinon provider). */
    suspend fun channelsFor(target: Section, category: Category): List<Channel> = when (category.id) {
        "__fav__" -> fromLibrary(library.favorites, target)
        "__recent__" -> fromLibrary(library.recents, target, dedup = true)
        else -> {
            val cats = provider.channels(target, category.id.takeIf { it != "__all__" }).let { list ->
                val groups = provider.categories(target)
                val hiddenIds = if (adultHidden()) groups
                    .filter { isAdultCategory(it.name) }.map { it.id }.toSet() else emptySet()
                val userHidden = library.hiddenIds(sourceId, target)
                if (hiddenIds.isEmpty() && userHidden.isEmpty()) list
                else list.filterNot { it.categoryId != null && (it.categoryId in hiddenIds || it.categoryId in userHidden) }
            }
            cats
        }
    }

    private var epgRequested = false

    /** Charge le guide puis le rafraîchit toutes les heures ; [force] ignore le
     *  réglage « EPG dans les listes ». */
    fun ensureEpg(force: Boolean = false) {
        // This runs once per instance, since the flag is never reset. A call skipped because
        // epgInLists is off does not set the flag, so a later forced call from the guide can still
        // start it.
        if (epgRequested || !provider.hasLocalEpg || (!force && !settings.value.epgInLists)) return
        epgRequested = true
        scope.launch {
            // The cached guide counts as a change only when loadCachedEpg returns true. An error
            // counts as false.
            if (safely { provider.loadCachedEpg() } == true) epgVersion++
            safely { provider.refreshEpg() }
            // The version is bumped before each wait, even when the refresh failed, and 60 *
            // 60_000 ms = 3,600,000 ms = one hour. The loop lives as long as scope.
            while (true) { epgVersion++; delay(60 * 60_000L); safely { provider.refreshEpg() } }
        }
    }

    /** Exécute [block] ; renvoie null en cas d'erreur (l'annulation est propagée). */
    private suspend fun <T> safely(block: suspend () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }

    fun isFavorite(channel: Channel): Boolean = library.isFavorite(sourceId, channel.id)

    fun toggleFavorite(channel: Channel) {
        library.toggleFavorite(sourceId, channel)
    }

    private fun loadCategories() {
        // Cancelling the channel load too keeps a load from the previous section from landing in
        // the new one.
        categoriesJob?.cancel()
        channelsJob?.cancel()
        val token = ++categoriesToken
        categoriesJob = scope.launch {
            categoriesLoading = true; error = null
            try {
                val list = provider.categories(section)
                adultIds = list.filter { isAdultCategory(it.name) }.map { it.id }.toSet()
                providerCategories = list
                // This must be set before the next line. Until loadedOnce is true, categories
                // returns an empty list, and first { "__all__" } would throw
                // NoSuchElementException.
                loadedOnce = true
                // The wide layout shows channels next to the categories, so "All" opens at once.
                // "__all__" is never locked.
                if (wide) select(categories.first { it.id == "__all__" })
                if (section == Section.LIVE) ensureEpg()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                error = e.toUserMessage()
            } finally {
                // Seul le dernier chargement remet categoriesLoading à false.
                if (token == categoriesToken) categoriesLoading = false
            }
        }
    }

    // ── Guide TV ────────────────────────────────────────────────────────────

    /** Prépare le guide à l'ouverture : catégories, puis la première catégorie affichée. */
    fun prepareGuide() {
        ensureEpg(force = true)
        if (guideStarted) return
        guideStarted = true
        scope.launch {
            guideLoading = true
            // On failure guideStarted goes back to false, so the next prepareGuide retries.
            val groups = safely { groupsFor(Section.LIVE) } ?: run {
                guideError = "Impossible de charger les groupes de chaînes"; guideLoading = false
                guideStarted = false; return@launch
            }
            guideCategories = groups
            // Ouvrir sur les Favoris quand ils existent, sinon tout.
            val hasFavs = library.favorites.any { it.sourceId == sourceId && it.channel.type == ItemType.LIVE }
            // groupsFor always includes __fav__ and __all__, so first never throws. Only live
            // favourites of this source choose __fav__.
            selectGuideCategory(groups.first { it.id == if (hasFavs) "__fav__" else "__all__" })
        }
    }

    /** Ouvre une catégorie du guide : remplace les groupes de chaînes. */
    fun selectGuideCategory(category: Category) {
        guideCategory = category
        guideSelection = null
        guideJob?.cancel()
        guideJob = scope.launch {
            guideLoading = true; guideError = null
            try {
                val channels = channelsFor(Section.LIVE, category).filter { it.type == ItemType.LIVE }
                // Appariement des groupes hors du thread principal.
                guideGroups = withContext(Dispatchers.Default) { buildGuideGroups(channels) }
                guideListState.scrollToItem(0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                guideError = e.toUserMessage(); guideGroups = emptyList()
            }
            guideLoading = false
        }
    }

    /** Lance le test du catchup dès qu'on sait qu'il y a de la TV en direct. */
    fun checkReplay() {
        if (replayChecked || Section.LIVE !in sections) return
        replayChecked = true
        // An error counts as no replay.
        scope.launch { replayAvailable = safely { provider.hasReplay() } == true }
    }

    /** Prépare la rubrique replay : chaînes archivées → rubriques de chaînes.
     *  Ne relance pas un chargement déjà parti. */
    fun prepareReplay() {
        if (replayStarted) return
        replayStarted = true
        scope.launch {
            replayLoading = true
            replayAll = (safely { provider.channels(Section.LIVE, null) } ?: emptyList())
                .filter { it.type == ItemType.LIVE && it.archiveDays > 0 }
            val usedIds = replayAll.mapNotNull { it.categoryId }.toSet()
            val groups = (safely { provider.categories(Section.LIVE) } ?: emptyList())
                .filter { it.id in usedIds }   // seulement les catégories ayant des chaînes archivées
            replayCategories = listOf(Category("__all__", "Toutes")) + groups
            selectReplayCategory(replayCategories.first())
            replayLoading = false
            // An empty result, including a failed load, lets the next call start again.
            if (replayAll.isEmpty()) replayStarted = false   // on n'a rien trouvé : réessayer au prochain appel
        }
    }

    /** Choisit une rubrique : le regroupement se fait sur Default. On conserve le
     *  groupe ouvert s'il survit au filtre. */
    fun selectReplayCategory(category: Category) {
        replayCategory = category
        val live = if (category.id == "__all__") replayAll else replayAll.filter { it.categoryId == category.id }
        scope.launch {
            replayGroups = withContext(Dispatchers.Default) { buildReplayGroups(live) }
            // The open group is kept only while it is still among the groups. Otherwise the wide
            // layout opens the first group and the narrow one returns to the list.
            if (replayGroups.none { it.key == replayGroupKey }) {
                replayGroupKey = if (wide) replayGroups.firstOrNull()?.key else null
                replayDay = null
            }
            replayListState.scrollToItem(0)
        }
    }

    // ── Recherche globale (toutes rubriques) ────────────────────────────────

    /** Recherche par nom dans chaque rubrique de la source (40 résultats max par rubrique). */
    suspend fun search(text: String): SearchResults {
        val q = text.trim()
        // Queries shorter than two characters, after trimming, return three empty lists without a
        // request.
        if (q.length < 2) return SearchResults(emptyList(), emptyList(), emptyList())
        val all = Category("__all__", "")
        // Rubriques de la source seulement.
        suspend fun find(target: Section) =
            if (target in sections) safely { channelsFor(target, all) }
                .orEmpty().filter { it.name.contains(q, ignoreCase = true) }.take(40) else emptyList()
        // Séquentiel.
        return SearchResults(find(Section.LIVE), find(Section.MOVIES), find(Section.SERIES))
    }

    // ── Accueil ─────────────────────────────────────────────────────────────

    fun goHome() {
        extraPage = null
        showHome = true
        homeReturnKey = null
        returnFocusId = null
        contentFocusToken++
    }

    private var homeLoaded = false

    fun loadHome() {
        // Une seule fois par instance.
        if (homeLoaded) return
        // This is set before loading and never reset, so a failed load is not retried on this
        // instance.
        homeLoaded = true
        homeLoading = true
        scope.launch {
            val all = Category("__all__", "")
            if (Section.MOVIES in sections) {
                safely { channelsFor(Section.MOVIES, all) }?.let { list ->
                    homeNewMovies = newest(list)
                    // Les mieux notés parmi ceux qui ont une note valide.
                    homeTopMovies = list.filter { ratingOf(it) != null }
                        .sortedByDescending { ratingOf(it) }.take(24)
                }
            }
            if (Section.SERIES in sections) safely { channelsFor(Section.SERIES, all) }?.let { homeNewSeries = newest(it) }
            homeLoading = false
        }
    }

    /** Les 24 ajouts les plus récents quand la source fournit ses dates ;
     *  sans dates, les 24 premiers. */
    private fun newest(list: List<Channel>): List<Channel> =
        if (list.any { it.added != null }) list.sortedByDescending { it.added }.take(24) else list.take(24)

    /**
     * A comma decimal is accepted: "7,5" gives 7.5. Only values in (0, 10] count, so "0" or "12"
     * give null.
     */
    internal fun ratingOf(channel: Channel): Double? =
        channel.rating?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 && it <= 10 }

    fun focusPoster(item: Channel, index: Int) {
        heroItem = item
        heroIndex = index
    }

    fun cachedDetails(item: Channel): MovieInfo? = details[item.id]

    suspend fun details(item: Channel): MovieInfo {
        details[item.id]?.let { return it }
        val info = if (item.type == ItemType.SERIES) provider.seriesSummary(item) else provider.movieInfo(item)
        // The whole cache is dropped once it exceeds 400 entries, so it holds at most 401. Entries
        // are keyed by id alone, for movies and series alike.
        if (details.size > 400) details.clear()
        details[item.id] = info
        return info
    }
}
