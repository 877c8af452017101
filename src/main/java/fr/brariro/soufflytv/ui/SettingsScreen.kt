/*
 * Builds the settings screen as a list of titled rubrics, each pairing a title, an icon and a
 * composable content lambda. The rubrics are laid out either as a sidebar with a detail pane (840
 * dp or wider) or as one vertically scrolling column. Most controls read a settings snapshot taken
 * at the start of composition and write back through state.settings.update with a copy that
 * changes a single field. The DNS test runs in a coroutine from rememberCoroutineScope, and its
 * progress and results live in MutableState objects handed to small setter helpers. The parental
 * PIN is typed twice in a PinDialog driven by a nullable code state.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.data.DnsCheck
import fr.brariro.soufflytv.data.DnsMode
import fr.brariro.soufflytv.data.FocusColor
import fr.brariro.soufflytv.data.ParentalControl
import fr.brariro.soufflytv.data.TextSize
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.isAndroid
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.player.AspectMode
import fr.brariro.soufflytv.player.BufferMode
import fr.brariro.soufflytv.ui.theme.Cm
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(state: AppState) {
    // Read once per composition. Every Pill and SwitchRow below compares against this snapshot to
    // show what is selected, while its callback writes through state.settings.update.
    val settings = state.settings.value
    // Only the Données rubric button sets this. The dialog at the end of the function clears it on
    // dismiss, cancel or confirm.
    var confirmClear by remember { mutableStateOf(false) }

    // The list is rebuilt on each recomposition and holds nine entries, none of them conditional,
    // so the two-pane `selected` index always stays within 0..8. Order matters: index 0 is the
    // rubric whose sidebar row receives the focus requester, and inserting an entry shifts which
    // rubric a stored index points to.
    val rubrics = buildList {
        add(
            SettingsRubric("Lecture", AppIcons.Play) {
                Text(
                    "Mémoire tampon du direct",
                    color = Cm.text, fontSize = 15.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                Text(
                    "Plus élevée = moins de coupures, mais démarrage plus lent",
                    color = Cm.textMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Adds one Pill per BufferMode entry, in declaration order. A pill is
                    // highlighted when it equals the stored buffer, and clicking it replaces only
                    // the buffer field.
                    BufferMode.entries.forEach { b ->
                        Pill(b.label, settings.buffer == b) { state.settings.update { s -> s.copy(buffer = b) } }
                    }
                }

                Text(
                    "Format d'image par défaut",
                    color = Cm.text, fontSize = 15.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Works the same way as the buffer row, but for the default aspect mode.
                    AspectMode.entries.forEach { a ->
                        Pill(a.label, settings.aspect == a) { state.settings.update { s -> s.copy(aspect = a) } }
                    }
                }

                SwitchRow(
                    "Démarrer sur la dernière chaîne",
                    "À l'ouverture, relance directement la dernière chaîne en direct regardée",
                    settings.resumeLastChannel,
                ) { v -> state.settings.update { it.copy(resumeLastChannel = v) } }
                // Platform gating: preview appears on Android, whether TV or not; AFR appears only
                // on TV builds; auto-fullscreen appears only off Android; landscape and PiP appear
                // only on Android builds that are not TV. A row hidden on a platform leaves its
                // stored value untouched by this screen.
                if (isAndroid()) {
                    SwitchRow(
                        "Aperçu des chaînes",
                        "TV en direct sur grand écran : la chaîne survolée se lance en petit au-dessus de la liste",
                        settings.livePreview,
                    ) { v -> state.settings.update { it.copy(livePreview = v) } }
                }
                if (isTvBuild()) {
                    SwitchRow(
                        "Fréquence d'image automatique (AFR)",
                        "La TV passe à la fréquence de la vidéo (50 Hz, 59,94 Hz, 23,976 Hz…) pour une image plus fluide. Un écran noir d'une ou deux secondes est normal au changement",
                        settings.autoFrameRate,
                    ) { v -> state.settings.update { it.copy(autoFrameRate = v) } }
                }
                SwitchRow(
                    "Audiodescription",
                    "Une voix décrit l'image, pour les personnes malvoyantes. Désactivée : la piste normale est choisie. Aussi via le bouton AD du lecteur",
                    settings.audioDescription,
                ) { v -> state.settings.update { it.copy(audioDescription = v) } }
                SwitchRow(
                    "Épisode suivant automatique",
                    "Enchaîne l'épisode suivant à la fin d'un épisode",
                    settings.autoNextEpisode,
                ) { v -> state.settings.update { it.copy(autoNextEpisode = v) } }
                if (!isAndroid()) {
                    SwitchRow(
                        "Plein écran automatique",
                        "Passe en plein écran au lancement d'une chaîne ou d'un film. F ou double-clic : plein écran, Échap : en sortir",
                        settings.autoFullscreen,
                    ) { v -> state.settings.update { it.copy(autoFullscreen = v) } }
                }
                if (isAndroid() && !isTvBuild()) {
                    SwitchRow(
                        "Paysage pendant la lecture",
                        "Tourne l'écran automatiquement à l'ouverture d'une chaîne",
                        settings.autoLandscape,
                    ) { v -> state.settings.update { it.copy(autoLandscape = v) } }
                    SwitchRow(
                        "Image dans l'image",
                        "Continue la lecture en petite fenêtre quand tu quittes l'app",
                        settings.autoPip,
                    ) { v -> state.settings.update { it.copy(autoPip = v) } }
                }
            },
        )
        add(
            SettingsRubric("Affichage", AppIcons.Aspect) {
                Text(
                    "Taille du texte",
                    color = Cm.text, fontSize = 15.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                Text(
                    "Pour une petite TV ou une TV vue de loin : tous les textes de SoufflyTV grandissent ou rapetissent",
                    color = Cm.textMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                // Scrolls horizontally so the text-size pills stay reachable when they are wider
                // than the pane.
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selecting a size stores it right away. Nothing on this screen asks for
                    // confirmation.
                    TextSize.entries.forEach { s ->
                        Pill(s.label, settings.textSize == s) { state.settings.update { it.copy(textSize = s) } }
                    }
                }

                Text(
                    "Couleur du curseur",
                    color = Cm.text, fontSize = 15.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                Text(
                    "Cadre qui montre où tu te trouves à la télécommande ou au clavier",
                    color = Cm.textMuted, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 14.dp),
                )
                Row(
                    Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Works like the other pill rows: the highlighted pill is the one equal to
                    // settings.focusColor.
                    FocusColor.entries.forEach { f ->
                        Pill(f.label, settings.focusColor == f) { state.settings.update { it.copy(focusColor = f) } }
                    }
                }

                SwitchRow(
                    "Bandeau « Reprendre » sur l'accueil",
                    "Affiche les dernières chaînes regardées au-dessus des sources",
                    settings.showResumeRow,
                ) { v -> state.settings.update { s -> s.copy(showResumeRow = v) } }
                SwitchRow(
                    "Programme en cours dans les listes",
                    "Avec un guide TV XMLTV (playlists M3U)",
                    settings.epgInLists,
                ) { v -> state.settings.update { s -> s.copy(epgInLists = v) } }
                SwitchRow(
                    "Masquer les catégories adultes",
                    "Catégories dont le nom contient « adult », « XXX », « +18 »…",
                    settings.hideAdult,
                ) { v -> state.settings.update { s -> s.copy(hideAdult = v) } }
            },
        )
        // These rubrics hand their content to section composables. In two-pane mode only the
        // selected rubric is composed, so state remembered inside a section is dropped when
        // another rubric is selected.
        add(SettingsRubric("Guide TV", AppIcons.Guide) { GuideSettingsSection(state) })
        add(SettingsRubric("Filtres", AppIcons.Filter) { FiltersSection(state) })
        add(SettingsRubric("Contrôle parental", AppIcons.Lock) { ParentalSection(state) })
        add(SettingsRubric("Réseau", AppIcons.Dns) { DnsSection(state) })
        add(SettingsRubric("Comptes", AppIcons.Library) { AccountsBackupSection(state) })
        add(
            SettingsRubric("Données", AppIcons.History) {
                // Only opens the confirmation dialog. The history is cleared only by the dialog's
                // Effacer button.
                OutlinedButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.padding(horizontal = 14.dp),
                ) { Text("Effacer l'historique") }
            },
        )
        // Has empty content, so it renders just its uppercase title label.
        add(SettingsRubric("À propos", AppIcons.Settings) {})
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("Réglages", { state.back() })
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // maxWidth is the space left under the TopBar. For example, a 960 dp-wide window gets
            // two panes and a 400 dp phone gets the single column. State remembered inside the
            // two-pane branch leaves composition when the width drops below 840 dp, so the
            // selection returns to 0 after a round trip.
            val twoPane = maxWidth >= 840.dp
            if (twoPane) {
                // Holds the index into `rubrics` of the rubric shown in the right pane. It starts
                // on the first rubric.
                var selected by remember { mutableIntStateOf(0) }
                val firstRubricFocus = remember { FocusRequester() }
                // Tracks only whether row 0 has focus; the onFocusChanged below updates it.
                // KeepFocus receives it as a lambda, so it reads the current value rather than the
                // one at composition time.
                var sidebarFocused by remember { mutableStateOf(false) }
                KeepFocus(firstRubricFocus, arrayOf<Any>(Unit), { sidebarFocused })
                Row(Modifier.fillMaxSize()) {
                    // ── Menu de gauche : les rubriques ──
                    Column(
                        Modifier
                            .width(250.dp)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                    ) {
                        rubrics.forEachIndexed { i, rubric ->
                            val isSelected = i == selected
                            // Focus follows selection: moving remote or keyboard focus onto a row
                            // selects it at once, so the right pane changes without a click.
                            // tvClickable also selects, for touch and pointer input.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 3.dp)
                                    .let { if (i == 0) it.focusRequester(firstRubricFocus) else it }
                                    .onFocusChanged { f ->
                                        if (i == 0) sidebarFocused = f.isFocused
                                        // Rows other than 0 only update `selected`. Only row 0
                                        // reports its focus flag.
                                        if (f.isFocused) selected = i
                                    }
                                    .tvClickable(isSelected) { selected = i }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Icon and title both switch colour and weight with isSelected, so
                                // the current rubric stays marked even when focus has moved into
                                // the right pane.
                                Icon(
                                    rubric.icon, null, Modifier.size(22.dp),
                                    tint = if (isSelected) Cm.cyan else Cm.textMuted,
                                )
                                Spacer(Modifier.width(14.dp))
                                Text(
                                    rubric.title,
                                    color = if (isSelected) Cm.cyan else Cm.text,
                                    fontSize = 15.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                )
                            }
                        }
                    }
                    // A 1 dp vertical divider between sidebar and content, stretched to full
                    // height.
                    Box(
                        Modifier
                            .width(1.dp)
                            .fillMaxHeight()
                            .background(Cm.outline),
                    )
                    // ── Contenu de la rubrique sélectionnée ──
                    Column(
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                            .padding(horizontal = 12.dp, vertical = 16.dp),
                    ) {
                        // Caps the content at 720 dp so controls don't stretch across a wide TV.
                        // The scroll state above sits at one call site, so it is reused when the
                        // selected rubric changes.
                        Column(Modifier.widthIn(max = 720.dp)) {
                            SectionLabel(rubrics[selected].title.uppercase(), Modifier.padding(start = 14.dp, bottom = 8.dp))
                            // Only the selected rubric's content is composed here.
                            rubrics[selected].content()
                        }
                    }
                }
            } else {
                // ── Écran étroit : liste verticale classique ──
                Column(
                    Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // In the narrow layout every rubric is composed in sequence. The 640 dp cap
                    // plus centring keeps the list readable on tablets that fall just under the
                    // two-pane threshold.
                    Column(
                        Modifier
                            .widthIn(max = 640.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                    ) {
                        // The spacer is added only between rubrics (i > 0), so the first label
                        // sits at the top padding.
                        rubrics.forEachIndexed { i, rubric ->
                            if (i > 0) Spacer(Modifier.height(16.dp))
                            SectionLabel(rubric.title.uppercase(), Modifier.padding(start = 14.dp, top = 8.dp, bottom = 6.dp))
                            rubric.content()
                        }
                    }
                }
            }
        }
    }

    // Placed outside the layout Column so it appears over either layout. Effacer clears the
    // library history and then closes; Annuler and dismiss only close.
    if (confirmClear) {
        AppAlertDialog(
            { confirmClear = false },
            "Effacer l'historique ?",
            { Text("Les chaînes regardées récemment seront oubliées.") },
            {
                TextButton(onClick = { state.library.clearHistory(); confirmClear = false }) { Text("Effacer") }
            },
            {
                TextButton(onClick = { confirmClear = false }) { Text("Annuler") }
            },
        )
    }
}

@Composable
private fun DnsSection(state: AppState) {
    // Settings snapshot used for the pill highlight, the detail text and the comparison label.
    val s = state.settings.value
    val scope = rememberCoroutineScope()
    // The state objects are kept as well as the delegated vars, so startDnsCheck and its coroutine
    // can write them after the click lambda has returned. The vars only read them for rendering.
    val testingState = remember { mutableStateOf(false) }
    var testing by testingState
    val checksState = remember { mutableStateOf<List<DnsCheck>>(emptyList()) }
    var checks by checksState

    Text("DNS sécurisé", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Certaines box bloquent des serveurs IPTV par leur DNS. Avec un DNS sécurisé (chiffré), " +
            "SoufflyTV demande l'adresse des serveurs directement à Cloudflare, Quad9 ou Google : " +
            "listes, guide TV, affiches et vidéo.",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    // VPN / DNS filtering local (ex. DNSphere) : ces apps élaguent le DNS du
    // système elles-mêmes ⇒ rien à paramétrer ici.
    Text(
        "Tu utilises déjà un VPN ou un bloqueur DNS (DNSphere…) ? Il gère le DNS " +
            "lui-même : laisse « Appareil ».",
        color = Cm.textMuted, fontSize = 12.sp,
        modifier = Modifier.padding(start = 14.dp, top = 6.dp, end = 14.dp),
    )
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Changing mode stores it and empties the results list, because the rows below were
        // labelled and judged against the previously chosen resolver.
        DnsMode.entries.forEach { mode ->
            Pill(mode.label, s.dns == mode) {
                state.settings.update { it.copy(dns = mode) }
                checks = emptyList() // résultats périmés après changement
            }
        }
    }
    // The note is added only when a non-system resolver is chosen on a non-Android build. For
    // example, Quad9 on a computer shows its detail plus the relay note, while « Appareil » shows
    // the detail alone.
    val relayNote = if (s.dns != DnsMode.SYSTEM && !isAndroid()) {
        ". Sur ordinateur, la vidéo passe alors par un petit relais interne à SoufflyTV."
    } else ""
    Text(
        s.dns.detail + relayNote,
        color = Cm.textMuted, fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 14.dp),
    )
    Spacer(Modifier.height(10.dp))
    // While `testing` is true the button is disabled, so a second run cannot start on top of a
    // running one.
    OutlinedButton(
        // Reads the setting at click time, not the snapshot `s`; in « Appareil » mode checkDns
        // compares with Cloudflare, so there is always a secure resolver to compare against.
        onClick = { startDnsCheck(scope, testingState, checksState, state) },
        enabled = !testing,
        modifier = Modifier.padding(horizontal = 14.dp),
    ) {
        Text(if (testing) "Test en cours…" else "Tester avec mes comptes")
    }
    // In SYSTEM mode the comparison column is labelled with Cloudflare's label; otherwise it uses
    // the chosen mode's own label. For example, Quad9 shows "Quad9's label : …".
    val secureLabel = (if (s.dns == DnsMode.SYSTEM) DnsMode.CLOUDFLARE else s.dns).label
    checks.forEach { c ->
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
        ) {
            Text(c.host, color = Cm.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Box / appareil : ${c.system}", color = Cm.textMuted, fontSize = 12.sp)
            Text("$secureLabel : ${c.secure}", color = Cm.textMuted, fontSize = 12.sp)
            // The branches are checked in order. An unreachable or failing secure resolver wins
            // over every other outcome, even when the system lookup also failed. "Missing only via
            // the box" comes next, then differing answers, else a match. The branches compare
            // these literal strings, so a result worded differently falls through to later
            // branches.
            when {
                c.secure == "injoignable" || c.secure.startsWith("erreur") ->
                    Text(
                        "Le DNS sécurisé ne répond pas sur ce réseau : un VPN ou un bloqueur " +
                            "DNS (DNSphere…) le bloque sans doute. SoufflyTV utilise alors " +
                            "celui de l'appareil ; dans ce cas, laisse « Appareil ».",
                        color = Cm.textMuted, fontSize = 12.sp,
                    )
                // Applies only when the system resolver found nothing but the secure one did. Both
                // failing falls through to `differs` or to the success line.
                c.system == "introuvable" && c.secure != "introuvable" ->
                    Text(
                        "⚠ Introuvable avec le DNS de la box : probablement bloqué. Le DNS sécurisé règle le problème.",
                        color = Cm.error, fontSize = 12.sp,
                    )
                c.differs ->
                    Text(
                        "⚠ Adresses différentes : la box redirige peut-être ce serveur (blocage). " +
                            "Si les chaînes ne se lancent pas, active le DNS sécurisé.",
                        color = Cm.error, fontSize = 12.sp,
                    )
                else ->
                    Text("✓ Même réponse : pas de blocage par le DNS.", color = Cm.success, fontSize = 12.sp)
            }
        }
    }
}

/**
 * Reads the flag without subscribing through a delegate. The value is still snapshot state.
 */
private fun isDnsChecking(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal, so code elsewhere in the module can flip the flag. Writing it recomposes DnsSection
 * and switches the button's enabled state and label.
 */
internal fun setDnsChecking(state: MutableState<Boolean>, checking: Boolean) {
    state.value = checking
}

/**
 * Returns whatever list was last written, or the empty list set when a check starts.
 */
private fun dnsResults(state: MutableState<List<DnsCheck>>): List<DnsCheck> = state.value

/**
 * Replacing the whole list makes DnsSection recompose and redraw every row.
 */
internal fun setDnsResults(state: MutableState<List<DnsCheck>>, results: List<DnsCheck>) {
    state.value = results
}

// Lance une vérification DNS : vide les résultats précédents puis lance les tests en arrière-plan.
private fun startDnsCheck(scope: CoroutineScope, checking: MutableState<Boolean>, result: MutableState<List<DnsCheck>>, state: AppState) {
    // The flag is set before launching, so the button disables on the next frame. Emptying the
    // results removes the old rows while the new run is in progress.
    setDnsChecking(checking, true)
    setDnsResults(result, emptyList())
    // The scope comes from rememberCoroutineScope in DnsSection. If that section leaves
    // composition, for example when another rubric is selected in two-pane mode, the scope is
    // cancelled together with this coroutine.
    scope.launch {
        runDnsChecks(state, result, checking)
    }
}

// --- Filtres de catégories ---------------------------------------------------------
@Composable
private fun FiltersSection(state: AppState) {
    // collectAsState subscribes to the account list, so adding or removing an account recomposes
    // the section.
    val sources = state.sources.collectAsState().value
    Text(
        "Catégories affichées",
        modifier = Modifier.padding(horizontal = 14.dp),
        color = Cm.text,
        fontSize = 15.sp,
    )
    Text(
        "Masque les catégories qui ne t'intéressent pas (langues, pays, adultes…) : elles disparaissent des listes, du guide TV et de la recherche.",
        modifier = Modifier.padding(horizontal = 14.dp),
        color = Cm.textMuted,
        fontSize = 12.sp,
    )
    // With no accounts, only the placeholder is shown. Otherwise each account gets a name heading
    // and a sideways-scrolling row of section buttons.
    if (sources.isEmpty()) Text(
        "Aucun compte pour le moment.",
        modifier = Modifier.padding(14.dp),
        color = Cm.textMuted,
        fontSize = 13.sp,
    )
    else sources.forEach { account ->
        val sections = remember(account) { state.provider(account).sections }
        Text(
            account.name,
            color = Cm.cyan,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 6.dp),
        )
        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            sections.forEach { s ->
                // nombre de catégories masquées dans cette section
                val count = state.library.hiddenIds(account.id, s).size
                // Opens the category manager for exactly this account and section. The hidden
                // state itself is edited there, not here.
                OutlinedButton(onClick = { state.navigate(Screen.ManageCategories(account, s)) }) {
                    Icon(AppIcons.filter, null, Modifier.size(18.dp), tint = Cm.cyan)
                    Spacer(Modifier.width(8.dp))
                    // The suffix appears only when at least one category is hidden, for example
                    // "Films · 3 masquée(s)".
                    Text(s.label + if (count > 0) " · $count masquée(s)" else "", color = Cm.text)
                }
            }
        }
    }
}

// Libellé d'un décalage exprimé en minutes, ex. « +1 h 05 » ou « −30 min ».
private fun offsetLabel(min: Int): String = when {
    // A zero offset shows "Aucun". setGuideOffset keeps every stored offset within ±720, so the
    // hour arithmetic below stays small.
    min == 0 -> "Aucun"
    // Formats the negated value and swaps its leading minus sign, a single character, for "+".
    // Trace: 65 → offsetLabel(-65) = "−1 h 05" → drop(1) = "1 h 05" → "+1 h 05".
    min > 0 -> "+" + offsetLabel(-min).drop(1)        // réutilise la mise en forme négative
    else -> { val a = -min; if (a < 60) "−$a min" else { val h = a / 60; val m = a % 60; if (m == 0) "−$h h" else "−$h h ${m.toString().padStart(2, '0')}" } }
}

/*
 * Guide settings section: guide time offset, guide refresh interval, and reminder timing.
 */
@Composable
private fun GuideSettingsSection(state: AppState) {
    // The buttons below compute the next offset from this snapshot before setGuideOffset clamps
    // it.
    val settings = state.settings.value

    // Holds the confirmation shown after a manual reload. It is remembered only while this section
    // is composed, so it disappears once the section leaves the screen.
    var guideMessage by remember { mutableStateOf<String?>(null) }

    Text("Décalage horaire du guide", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Si les émissions du guide sont en avance ou en retard sur ce qui passe vraiment " +
            "(fournisseur réglé sur un autre fuseau)",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Steps by 30 minutes. At −720, another −30 asks for −750, which setGuideOffset clamps
        // back to −720 and then reloads the guides anyway.
        OutlinedButton(onClick = { setGuideOffset(state, settings.epgOffsetMinutes - 30) }) { Text("−30 min") }
        Text(
            offsetLabel(settings.epgOffsetMinutes),
            color = if (settings.epgOffsetMinutes == 0) Cm.textMuted else Cm.cyan,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(90.dp),
        )
        OutlinedButton(onClick = { setGuideOffset(state, settings.epgOffsetMinutes + 30) }) { Text("+30 min") }
        // The reset button appears only when an offset is set. It writes 0 through the same
        // clamp-and-reload path.
        if (settings.epgOffsetMinutes != 0) {
            OutlinedButton(onClick = { setGuideOffset(state, 0) }) { Text("Réinitialiser") }
        }
    }

    Text("Mise à jour du guide", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Le guide enregistré s'affiche tout de suite ; il est retéléchargé en arrière-plan à cet intervalle",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Offers three fixed intervals. If the stored value is some other number, no pill is
        // highlighted.
        for (hours in listOf(6, 12, 24)) {
            Pill("Toutes les $hours h", settings.epgRefreshHours == hours) {
                state.settings.update { it.copy(epgRefreshHours = hours) }
            }
        }
    }
    // Passes true to reloadGuides, while setGuideOffset passes false. The message then tells the
    // user when the download happens.
    OutlinedButton(onClick = {
        state.reloadGuides(true)
        guideMessage = "Le guide sera retéléchargé à l'ouverture de chaque compte"
    }, modifier = Modifier.padding(horizontal = 14.dp)) { Text("Recharger le guide maintenant") }
    guideMessage?.let {
        Text(it, color = Cm.success, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp))
    }

    Spacer(Modifier.height(12.dp))
    Text("Rappels", color = Cm.text, fontSize = 15.sp, modifier = Modifier.padding(horizontal = 14.dp))
    Text(
        "Quand prévenir avant le début d'une émission (bandeau dans l'appli, notification sur smartphone)",
        color = Cm.textMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 14.dp),
    )
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Offers fixed lead times of 1, 2, 5 and 10 minutes. A stored value outside this list
        // leaves every pill unhighlighted.
        for (minutes in listOf(1, 2, 5, 10)) {
            Pill("$minutes min avant", settings.reminderMinutes == minutes) {
                state.settings.update { it.copy(reminderMinutes = minutes) }
                // Runs after the update, so existing reminders are rescheduled once the new lead
                // time has been stored.
                state.reminders.rescheduleAll()
            }
        }
    }
}

// Décalage du guide, borné à ±12 h, puis rechargement des guides
private fun setGuideOffset(state: AppState, minutes: Int) {
    // Clamps the offset to ±720 minutes, that is ±12 h. For example, 750 becomes 720 and −750
    // becomes −720. The guides are then reloaded so listings shift by the new offset.
    state.settings.update { it.copy(epgOffsetMinutes = minutes.coerceIn(-720, 720)) }
    state.reloadGuides(false)
}

@Composable
private fun ParentalSection(state: AppState) {
    val settings = state.settings.value
    // `p` is the parental control object. Its enabled and unlocked flags decide which half of the
    // section is shown.
    val p = state.parental
    // Code en cours de saisie : null = pas de saisie, "" = 1re saisie, sinon code à confirmer
    val code = remember { mutableStateOf<String?>(null) }
    // Message d'erreur affiché dans la saisie du code
    val confirm = remember { mutableStateOf<String?>(null) }

    Text(
        "Un code à 4 chiffres protège les catégories adultes, les réglages et " +
            "les comptes. Une fois saisi, plus rien n'est demandé jusqu'à la " +
            "fermeture de SoufflyTV.",
        color = Cm.textMuted,
        fontSize = 12.sp,
        modifier = Modifier.padding(horizontal = 14.dp),
    )

    // When parental control is off, activation opens the new-code entry straight away, with no
    // current code to check. When it is on, every action except "lock now" goes through p.ask
    // first.
    if (!p.enabled) {
        OutlinedButton(
            onClick = { code.value = ""; confirm.value = null },
            modifier = Modifier.padding(14.dp),
        ) { Text("Activer le contrôle parental") }
    } else {
        // Shows whether the current session is unlocked. The text says unlocking lasts until the
        // app closes.
        Text(
            if (p.unlocked) "Actif · déverrouillé jusqu'à la fermeture de l'appli"
            else "Actif · verrouillé",
            color = Cm.cyan,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        )
        // These three switches write separate flags, so adult categories, settings and accounts
        // can each be locked on their own.
        SwitchRow(
            "Catégories adultes",
            "Affichées avec un cadenas ; le code est demandé pour les " +
                "ouvrir. Cachées ailleurs (accueil, recherche, guide) " +
                "tant que c'est verrouillé",
            settings.lockAdult,
        ) { v -> state.settings.update { it.copy(lockAdult = v) } }
        SwitchRow(
            "Réglages",
            "Le code est demandé pour ouvrir les réglages et les filtres",
            settings.lockSettings,
        ) { v -> state.settings.update { it.copy(lockSettings = v) } }
        SwitchRow(
            "Comptes",
            "Le code est demandé pour ajouter, modifier ou supprimer un compte",
            settings.lockAccounts,
        ) { v -> state.settings.update { it.copy(lockAccounts = v) } }

        Row(
            Modifier
                .horizontalScroll(rememberScrollState())
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Calls lockNow on the parental control object without asking for the code first.
            OutlinedButton(onClick = { p.lockNow() }) { Text("Verrouiller tout de suite") }
            // The new-code entry opens only from the lambda passed to p.ask. It resets to the
            // first entry and clears any earlier mismatch message.
            OutlinedButton(
                onClick = {
                    p.ask("Changer le code parental") {
                        code.value = ""
                        confirm.value = null
                    }
                },
            ) { Text("Changer le code") }
            // Disabling also goes through p.ask, so it needs the code the same way as changing it.
            OutlinedButton(
                onClick = {
                    p.ask("Désactiver le contrôle parental") { p.disable() }
                },
            ) { Text("Désactiver") }
        }
        Text(
            "Code oublié : efface les données de SoufflyTV " +
                "(Android : Paramètres → Applications → SoufflyTV → Stockage). " +
                "Les comptes seront à remettre : pense à faire une sauvegarde.",
            color = Cm.textMuted,
            fontSize = 12.sp,
            modifier = Modifier.padding(horizontal = 14.dp),
        )
    }

    // Saisie du nouveau code (deux fois)
    val s = code.value
    // The dialog stays open while `code` is non-null. An empty string means the first entry, so
    // the title and message ask for a new code; any other value means the confirmation step.
    if (s != null) {
        PinDialog(
            title = if (s.isEmpty()) "Nouveau code parental" else "Confirme le code",
            message = if (s.isEmpty()) "4 chiffres, à bien retenir" else "Tape-le une seconde fois",
            error = confirm.value,
            onDismiss = { code.value = null },
            onComplete = { given ->
                when {
                    // Trace: typing "1234" stores it and the dialog switches to confirmation.
                    // Typing "1234" again saves the PIN and closes. Typing "1243" instead sets the
                    // mismatch message and resets to "", back to the first entry.
                    s.isEmpty() -> code.value = given       // 1re saisie
                    given == s -> { p.setPin(given); code.value = null } // confirmée
                    else -> {
                        confirm.value = "Les deux codes ne correspondent pas"
                        code.value = ""                     // on recommence
                    }
                }
            },
        )
    }
}

/**
 * Returns null when no entry is in progress, "" for the first entry, or the code waiting for
 * confirmation.
 */
private fun currentText(state: MutableState<String?>): String? = state.value

// Asks for the current code; once accepted, the new-code entry restarts from scratch.
private fun askCurrentCode(
    control: ParentalControl,
    pendingCode: MutableState<String?>,
    error: MutableState<String?>
) {
    control.ask("Code actuel, pour en choisir un nouveau") {
        // Performs the same reset as the inline "Changer le code" button: "" puts the PIN dialog
        // on its first-entry step, and the error is cleared.
        setText(pendingCode, "")
        setText(error, null)
    }
}

private fun confirmPin(
    firstCode: String,
    control: ParentalControl,
    pendingCode: MutableState<String?>,
    error: MutableState<String?>,
    code: String
) {
    // Follows the same three-way logic as onComplete in ParentalSection. The first entry is stored
    // and the error cleared, a matching second entry saves the PIN, and any other second entry
    // restarts. For example, firstCode "" with code "4821" stores "4821"; then "4821" saves it.
    if (firstCode.length == 0) {
        // 1re saisie : on mémorise et on redemande pour confirmer.
        setText(pendingCode, code)
        setText(error, null)
    } else if (code == firstCode) {
        // The pending state is cleared after setPin, which closes any dialog driven by it.
        control.setPin(code)
        setText(pendingCode, null)
    } else {
        // On a mismatch, both entries are dropped and entry restarts from an empty first code,
        // with the message in error.
        setText(pendingCode, "")
        setText(error, "Les deux codes sont différents : recommence")
    }
}

private fun updateIntState(state: MutableIntState, value: Int) {
    // Writes the value through intValue, the primitive-backed path of MutableIntState.
    state.intValue = value
}

internal fun setDnsChecks(state: MutableState<List<DnsCheck>>, list: List<DnsCheck>) {
    // Replaces the whole list, like setDnsResults, so any reader in composition recomposes.
    state.value = list
}

/**
 * Reads the current account list held by the given State.
 */
private fun sourcesOf(state: State<List<Source>>): List<Source> = state.value

private fun setGuideText(state: MutableState<String>, s: String) {
    // Writing the value triggers recomposition of anything reading this state.
    state.value = s
}

private fun setText(state: MutableState<String?>, s: String?) {
    // Accepts null, which is how callers close the PIN entry or clear an error message.
    state.value = s
}
