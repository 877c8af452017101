package fr.brariro.soufflytv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import fr.brariro.soufflytv.data.AccountBackup
import fr.brariro.soufflytv.data.AccountBackupCodec
import fr.brariro.soufflytv.data.EpgCache
import fr.brariro.soufflytv.data.IptvProvider
import fr.brariro.soufflytv.data.LibraryStore
import fr.brariro.soufflytv.data.MINUTE_MS
import fr.brariro.soufflytv.data.ParentalControl
import fr.brariro.soufflytv.data.ParentalLock
import fr.brariro.soufflytv.data.Reminder
import fr.brariro.soufflytv.data.ReminderStore
import fr.brariro.soufflytv.data.SettingsStore
import fr.brariro.soufflytv.data.SourceRepository
import fr.brariro.soufflytv.data.createHttpClient
import fr.brariro.soufflytv.data.createProvider
import fr.brariro.soufflytv.data.normalizeUrl
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.deleteAppFile
import fr.brariro.soufflytv.platform.nowMillis
import fr.brariro.soufflytv.platform.readAppFile
import fr.brariro.soufflytv.platform.writeAppFile
import fr.brariro.soufflytv.ui.BrowserModel
import fr.brariro.soufflytv.ui.DialogHost
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppState {
    private val scope = MainScope()

    val dialogs = DialogHost()

    private val repository = SourceRepository()
    private val http = createHttpClient()

    val library = LibraryStore(scope)
    val settings = SettingsStore(scope)
    /**
     * The lead time is read on each call, so a settings change applies without a restart. 5
     * minutes gives 300_000 ms.
     */
    val reminders = ReminderStore(scope) { settings.value.reminderMinutes * MINUTE_MS }
    val parental = ParentalControl(settings)

    /** Le rappel échu à proposer, en attendant la réponse utilisateur. */
    var dueReminder by mutableStateOf<Reminder?>(null)
        private set

    val sources: StateFlow<List<Source>> = repository.sources
    var loaded by mutableStateOf(false)
        private set

    var screen by mutableStateOf<Screen>(Screen.Sources)
        private set
    private val backStack = mutableStateListOf<Screen>()

    /** Bascule le plein écran, fournie par la coquille de fenêtre. */
    var toggleFullscreen: (() -> Unit)? by mutableStateOf(null)
    /** Fixe explicitement le plein écran, ou null si la coquille ne le gère pas. */
    var setFullscreen: ((Boolean) -> Unit)? by mutableStateOf(null)
    var isFullscreen by mutableStateOf(false)

    /** Mini-lecteur flottant, fourni par la coquille de fenêtre Android. */
    var enterPictureInPicture: (() -> Unit)? by mutableStateOf(null)
    var inPictureInPicture by mutableStateOf(false)

    /** Gestionnaire du retour fourni par le lecteur ; renvoie true s'il a consommé le retour. */
    var playerBackHandler: (() -> Boolean)? = null

    val focusMemory = HashMap<String, String>()
    /**
     * Keyed by source id; the Source kept beside the provider is the one it was built from, which
     * lets provider() detect edits.
     */
    private val providers = HashMap<String, Pair<Source, IptvProvider>>()
    private val browsers = HashMap<String, BrowserModel>()

    /**
     * Library, reminders and sources load before resumeLastChannel, which reads library.recents
     * and sourceById.
     */
    init {
        scope.launch {
            settings.load()
            library.load()
            reminders.load()
            repository.load()
            loaded = true
            if (settings.value.resumeLastChannel) resumeLastChannel()
            watchReminders()
        }
    }

    /** Guette les rappels échus toutes les 15 secondes, en continu depuis le démarrage. */
    private suspend fun watchReminders() {
        while (true) {
            val now = nowMillis()
            reminders.cleanup(now)
            // Une seule alerte à la fois : la suivante attend que l'utilisateur réagisse.
            if (dueReminder == null) {
                val marge = settings.value.reminderMinutes * MINUTE_MS
                // A reminder is due from marge before its start until its stop. With
                // reminderMinutes = 5, marge = 300_000 ms, so a 20:00 program alerts from 19:55
                // onward.
                dueReminder = reminders.reminders.firstOrNull {
                    now >= it.start - marge && now < it.stop
                }
            }
            // Because of this polling delay, an alert can appear up to 15 seconds after its window
            // opens.
            delay(15_000)
        }
    }

    /** Bascule sur la chaîne du rappel déclenché. */
    fun watchReminder(reminder: Reminder) {
        reminders.remove(reminder)
        dueReminder = null
        val source = sourceById(reminder.sourceId) ?: return
        val player = Screen.Player(source, listOf(reminder.channel), 0)
        // While a player is already open, it is replaced instead of stacked, so back does not
        // return to the previous channel.
        if (screen is Screen.Player) screen = player else navigate(player)
    }

    fun dismissReminder(reminder: Reminder) {
        reminders.remove(reminder)
        dueReminder = null
    }

    /** Reprend la dernière chaîne regardée, dans sa liste d'origine. */
    private fun resumeLastChannel() {
        val dernier = library.recents.firstOrNull { it.channel.type == ItemType.LIVE } ?: return
        val source = sourceById(dernier.sourceId) ?: return
        val canaux = library.recents
            .filter { it.sourceId == source.id && it.channel.type == ItemType.LIVE }
            .map { it.channel }
        // Browse is pushed under the player, so back from the resumed channel lands on that
        // source's browser.
        navigate(Screen.Browse(source))
        // The channel always comes from the filtered list; coerceAtLeast only guards against
        // indexOf returning -1.
        navigate(Screen.Player(source, canaux, canaux.indexOf(dernier.channel).coerceAtLeast(0)))
    }

    val canGoBack get() = backStack.isNotEmpty()

    fun navigate(target: Screen) {
        // Les écrans de réglages, de filtres et de comptes passent par le contrôle parental.
        when (target) {
            Screen.Settings -> parental.guard(ParentalLock.SETTINGS, "Ouvrir les réglages") {
                go(target)
            }
            is Screen.ManageCategories -> parental.guard(ParentalLock.SETTINGS, "Modifier les filtres") {
                go(target)
            }
            is Screen.AddSource -> parental.guard(ParentalLock.ACCOUNTS, "Ajouter ou modifier un compte") {
                go(target)
            }
            else -> go(target)
        }
    }

    private fun go(target: Screen) {
        // The current screen is pushed before being replaced, so back() restores it.
        backStack.add(screen)
        screen = target
    }

    /** Oublie les fournisseurs et navigateurs ouverts ; vide aussi leur cache de guides si demandé. */
    fun reloadGuides(clearCache: Boolean) {
        // The ids are copied before clear(), so the cache deletion below still knows which sources
        // to purge.
        val ids = providers.keys.toList()
        providers.clear()
        browsers.clear()
        if (clearCache) scope.launch { ids.forEach { EpgCache.delete(it) } }
    }

    /**
     * Retour arrière. Le lecteur, puis le navigateur de la source, peuvent consommer
     * le retour avant la pile d'écrans. Renvoie false quand la pile est vide.
     */
    fun back(): Boolean {
        val courant = screen
        // The player gets the first chance to handle back, for example to leave fullscreen, before
        // the browser or the stack.
        if (courant is Screen.Player && playerBackHandler?.invoke() == true) return true
        val browser = (courant as? Screen.Browse)?.let { browsers[it.source.id] }
        if (browser != null && browser.consumeBack()) return true
        if (backStack.isEmpty()) return false
        // Pops the most recent screen; home() is the only place that clears the whole stack.
        screen = backStack.removeAt(backStack.lastIndex)
        return true
    }

    fun home() {
        backStack.clear()
        screen = Screen.Sources
    }

    fun open(source: Source) = navigate(Screen.Browse(source))

    /** Reprise rapide : rouvre la chaîne [channelId] de [source] parmi ses récents, par-dessus son navigateur. */
    fun openChannelGlobal(source: Source, channelId: String) {
        val recents = library.recents.filter { it.sourceId == source.id }.map { it.channel }
        val index = recents.indexOfFirst { it.id == channelId }
        if (index < 0) return
        navigate(Screen.Browse(source))
        openItem(source, recents, index)
    }

    fun openItem(source: Source, list: List<Channel>, index: Int) {
        val channel = list[index]
        when (channel.type) {
            // Une série ouvre sa fiche.
            ItemType.SERIES -> navigate(Screen.Series(source, channel))
            // Un film ouvre sa fiche, avec la liste sans les séries.
            ItemType.MOVIE -> {
                val film = list.filter { it.type != ItemType.SERIES }
                navigate(Screen.Movie(source, film, film.indexOf(channel).coerceAtLeast(0)))
            }
            else -> {
                // Le reste se lit directement, séries exclues de la liste.
                val chaines = list.filter { it.type != ItemType.SERIES }
                navigate(Screen.Player(source, chaines, chaines.indexOf(channel).coerceAtLeast(0)))
            }
        }
    }

    fun play(source: Source, channels: List<Channel>, index: Int) {
        navigate(Screen.Player(source, channels, index))
    }

    fun sourceById(id: String) = sources.value.firstOrNull { it.id == id }

    /** Fournisseur mis en cache par source, recréé quand la source change. */
    fun provider(source: Source): IptvProvider {
        val (cachedSource, cachedProvider) = providers[source.id] ?: (null to null)
        // Sources are compared by equality, so any edited field (URL, credentials) makes the
        // cached provider stale and a new one is built.
        if (cachedSource == source && cachedProvider != null) return cachedProvider
        return createProvider(source, http).also {
            providers[source.id] = source to it
            // The browser holds the old provider, so it is dropped along with it and rebuilt on
            // the next browser() call.
            browsers.remove(source.id)
        }
    }

    /** Navigateur de la source, gardé en vie avec ses données chargées. */
    fun browser(source: Source): BrowserModel {
        val provider = provider(source)
        // provider() is called first so that a changed source evicts its stale browser before
        // getOrPut can return it.
        return browsers.getOrPut(source.id) { BrowserModel(provider, scope, source.id, library, settings, parental) }
    }

    /**
     * Vérifie un compte en chargeant réellement ses catégories, et ses chaînes pour une liste.
     * Renvoie un résumé, ou échoue en levant l'exception du fournisseur.
     */
    suspend fun testSource(source: Source): String {
        val provider = provider(source)
        val sections = provider.sections
        // first() throws when the provider exposes no section, which reports an empty account as a
        // failure.
        val firstSection = sections.first()
        val categories = provider.categories(firstSection)
        // Pour les listes, on pousse le test jusqu'à la lecture complète de la playlist.
        if (source is Source.M3u) {
            val channels = provider.channels(firstSection, null)
            return "Connexion réussie · ${channels.size} chaînes, ${categories.size} catégories"
        }
        return "Connexion réussie · ${categories.size} catégories"
    }

    fun saveSource(source: Source) {
        scope.launch { repository.save(source) }
        // The screen is left right away while the save finishes in the background.
        back()
    }

    fun deleteSource(source: Source) {
        // In-memory caches are dropped synchronously, so no screen reuses a provider for the
        // deleted source.
        providers.remove(source.id)
        browsers.remove(source.id)
        library.removeSource(source.id)
        scope.launch {
            repository.remove(source.id)
            EpgCache.delete(source.id)
            // Only M3u sources can own a local playlist file, which is removed along with the
            // account.
            if (source is Source.M3u) source.localFile?.let { deleteAppFile(it) }
        }
    }

    /**
     * Exporte les comptes, et les listes importées qui ne vivent que sur cet
     * appareil. Avec [full], la bibliothèque, les préférences (sans contrôle
     * parental) et les rappels suivent.
     */
    suspend fun exportAccounts(password: String, full: Boolean = false): String {
        val current = sources.value
        val backup = AccountBackup(
            exportedAt = nowMillis(),
            sources = current,
            playlists = current.filterIsInstance<Source.M3u>()
                .mapNotNull { source -> source.localFile?.let { id -> readAppFile(id)?.let { id to it } } }
                .toMap(),
            library = if (full) library.snapshot() else null,
            settings = if (full) settings.value.copy(parental = false, pinHash = "") else null,
            reminders = if (full) reminders.reminders else emptyList(),
        )
        // Encoding runs on Dispatchers.Default instead of the main scope's thread.
        return withContext(Dispatchers.Default) { AccountBackupCodec.encode(backup, password) }
    }

    /** Importe une sauvegarde et renvoie le bilan des comptes. */
    suspend fun importAccounts(text: String, password: String): ImportSummary {
        val backup = withContext(Dispatchers.Default) {
            AccountBackupCodec.decode(text, password)
        }
        // Playlists are written before the sources are saved, so an M3u source that points to a
        // local file finds it present.
        backup.playlists.forEach { (id, content) -> writeAppFile(id, content) }
        val existingIds = sources.value.map { it.id }.toSet()
        // Counted before saveAll, because afterwards every id would already exist. For example, 3
        // sources in the backup with 1 id already present gives added = 2, replaced = 1.
        val replaced = backup.sources.count { it.id in existingIds }
        repository.saveAll(backup.sources)
        // Les données d'usage n'arrivent que si la sauvegarde les contient : un
        // export « comptes seuls » n'efface rien sur l'appareil cible.
        backup.library?.let { library.merge(it) }
        // A "comptes seuls" backup carries an empty reminder list, so this merge adds nothing.
        reminders.merge(backup.reminders, nowMillis())
        // Importer des comptes n'écrase pas les verrous de cet appareil.
        backup.settings?.let {
            settings.update { current ->
                it.copy(
                    parental = current.parental,
                    pinHash = current.pinHash,
                    lockAdult = current.lockAdult,
                    lockSettings = current.lockSettings,
                    lockAccounts = current.lockAccounts,
                    // Interface et réglages réseau restent ceux de l'appareil.
                    textSize = current.textSize,
                    autoLandscape = current.autoLandscape,
                    autoPip = current.autoPip,
                    autoFullscreen = current.autoFullscreen,
                    autoFrameRate = current.autoFrameRate,
                    dns = current.dns,
                )
            }
        }
        return ImportSummary(
            added = backup.sources.size - replaced,
            updated = replaced,
            full = backup.library != null || backup.settings != null,
        )
    }

    /**
     * Télécharge le texte d'une URL normalisée, avec le client HTTP de l'app.
     * Échoue si le serveur ne répond pas avec succès.
     */
    suspend fun downloadText(url: String): String {
        val response = http.get(normalizeUrl(url))
        if (!response.status.isSuccess()) {
            // Throws IllegalStateException carrying the HTTP status code.
            error("Le serveur répond ${response.status.value}")
        }
        return response.bodyAsText()
    }

    fun close() {
        scope.cancel()
        // The scope is cancelled first so that no coroutine still uses the client once it is
        // closed.
        http.close()
    }
}
