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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.FocusColor
import fr.brariro.soufflytv.data.TextSize
import fr.brariro.soufflytv.platform.isAndroid
import fr.brariro.soufflytv.platform.isTvBuild
import fr.brariro.soufflytv.player.AspectMode
import fr.brariro.soufflytv.player.BufferMode
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * Settings are grouped into rubrics, each a title, an icon and a content lambda. At 840dp or wider
 * they show as a sidebar plus the selected rubric's content; below that, every rubric is stacked
 * in one scrolling column. The clear-history confirmation sits outside both layouts, so it works
 * in either.
 */
@Composable
fun SettingsScreen(state: AppState) {
    // This is one snapshot per composition. Every pill and switch below compares against it, and
    // each writes back through update with copy, so the fields it doesn't touch keep their values.
    val settings = state.settings.value
    var confirmClear by remember { mutableStateOf(false) }

    // All nine rubrics are always added, and platform-specific options live inside a rubric's
    // content. The list size therefore never changes, so `selected` (0..8) always stays a valid
    // index. Reordering the list changes which rubric index 0, the one that receives first focus,
    // points to.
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
                    // There is one pill per enum entry, in declaration order. Exactly one pill is
                    // highlighted, the one equal to the stored value.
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
                    AspectMode.entries.forEach { a ->
                        Pill(a.label, settings.aspect == a) { state.settings.update { s -> s.copy(aspect = a) } }
                    }
                }

                SwitchRow(
                    "Démarrer sur la dernière chaîne",
                    "À l'ouverture, relance directement la dernière chaîne en direct regardée",
                    settings.resumeLastChannel,
                ) { v -> state.settings.update { it.copy(resumeLastChannel = v) } }
                // The live preview option is offered on Android only, both phone and TV builds.
                if (isAndroid()) {
                    SwitchRow(
                        "Aperçu des chaînes",
                        "TV en direct sur grand écran : la chaîne survolée se lance en petit au-dessus de la liste",
                        settings.livePreview,
                    ) { v -> state.settings.update { it.copy(livePreview = v) } }
                }
                // The AFR option is offered on TV builds only.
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
                // Automatic fullscreen and its keyboard shortcuts apply only off Android.
                if (!isAndroid()) {
                    SwitchRow(
                        "Plein écran automatique",
                        "Passe en plein écran au lancement d'une chaîne ou d'un film. F ou double-clic : plein écran, Échap : en sortir",
                        settings.autoFullscreen,
                    ) { v -> state.settings.update { it.copy(autoFullscreen = v) } }
                }
                // Landscape and picture-in-picture are offered only on Android builds that are not
                // TV builds.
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
                // This is the only pill row that scrolls horizontally, so text-size pills that
                // don't fit stay reachable. The other pill rows have no scroll.
                Row(
                    Modifier
                        .horizontalScroll(rememberScrollState())
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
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
        add(SettingsRubric("Guide TV", AppIcons.Guide) { GuideSettingsSection(state) })
        add(SettingsRubric("Filtres", AppIcons.Filter) { FiltersSection(state) })
        add(SettingsRubric("Contrôle parental", AppIcons.Lock) { ParentalSection(state) })
        add(SettingsRubric("Réseau", AppIcons.Dns) { DnsSection(state) })
        add(SettingsRubric("Comptes", AppIcons.Library) { AccountsBackupSection(state) })
        add(
            SettingsRubric("Données", AppIcons.History) {
                OutlinedButton(
                    onClick = { confirmClear = true },
                    modifier = Modifier.padding(horizontal = 14.dp),
                ) { Text("Effacer l'historique") }
            },
        )
        add(SettingsRubric("À propos", AppIcons.Settings) {})
    }

    Column(Modifier.fillMaxSize()) {
        TopBar("Réglages", { state.back() })
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Width is measured from the space left under the top bar, not from the whole window.
            val twoPane = maxWidth >= 840.dp
            if (twoPane) {
                // This state is remembered inside the wide branch. If the layout drops to narrow
                // and comes back, the selection resets to the first rubric.
                var selected by remember { mutableIntStateOf(0) }
                val firstRubricFocus = remember { FocusRequester() }
                var sidebarFocused by remember { mutableStateOf(false) }
                // The keys are a constant array, so they never change between recompositions.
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
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 3.dp)
                                    .let { if (i == 0) it.focusRequester(firstRubricFocus) else it }
                                    .onFocusChanged { f ->
                                        if (i == 0) sidebarFocused = f.isFocused
                                        // Focusing a row selects it. Moving through the sidebar
                                        // with a remote or keyboard therefore swaps the content
                                        // pane without a click, while tvClickable covers pointer
                                        // and touch.
                                        if (f.isFocused) selected = i
                                    }
                                    .tvClickable(isSelected) { selected = i }
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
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
                        // Content is capped at 720dp so wide screens don't stretch the rows across
                        // the whole pane.
                        Column(Modifier.widthIn(max = 720.dp)) {
                            // Indexing is in range because the rubric list always has the same
                            // nine entries.
                            SectionLabel(rubrics[selected].title.uppercase(), Modifier.padding(start = 14.dp, bottom = 8.dp))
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
                    Column(
                        Modifier
                            .widthIn(max = 640.dp)
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                    ) {
                        // The spacer is added only between rubrics, never above the first one.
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

    if (confirmClear) {
        AppAlertDialog(
            { confirmClear = false },
            "Effacer l'historique ?",
            { Text("Les chaînes regardées récemment seront oubliées.") },
            {
                // History is cleared only from this button. Dismissing the dialog or pressing
                // cancel just closes it and leaves history untouched.
                TextButton(onClick = { state.library.clearHistory(); confirmClear = false }) { Text("Effacer") }
            },
            {
                TextButton(onClick = { confirmClear = false }) { Text("Annuler") }
            },
        )
    }
}
