/*
 * Builds the home screen that lists the user's sources, reading the source list, settings, recents
 * library and focus memory from the shared AppState. SourcesScreen first picks which card should
 * receive focus. It then shows a loading box until the state is loaded, an empty-state prompt when
 * no source exists, or a lazy list with an optional quick-resume row above the source cards.
 * Opening, editing and adding go through AppState navigation, while deletion waits for a
 * confirmation dialog held in local state. The private composables below only draw, and every
 * action returns to SourcesScreen through a callback.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.data.detail
import fr.brariro.soufflytv.data.kindLabel
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.ui.theme.Cm

/**
 * Entry composable for the sources list. Focus target, resume entries and dialog state are all
 * recomputed on each recomposition from AppState and local remembered values.
 */
@Composable
fun SourcesScreen(state: AppState) {
    val sources by state.sources.collectAsState()
    // A non-null value shows the confirmation dialog at the end of this function; dismiss, cancel
    // and confirm all reset it to null.
    val toDelete = remember { mutableStateOf<Source?>(null) }
    var pendingDelete by toDelete

    val focusRequester = remember { FocusRequester() }
    // Only ever set to true, from a card's focus callback, so once any card has been focused the
    // focus condition handed to KeepFocus stays satisfied for this composition.
    var hasFocused by remember { mutableStateOf(false) }

    // Restore the remembered source if it still exists, otherwise fall back to the first one
    val rememberedId = state.focusMemory["sources"]
    // Example: memory holds "b" and sources are [a, b], so the target is b; after b is deleted the
    // target becomes a; an empty list gives null.
    val targetId = when {
        rememberedId != null && sources.any { it.id == rememberedId } -> rememberedId
        else -> sources.firstOrNull()?.id
    }

    // The target id and the loaded flag are passed as keys, and the lambda is true once a card has
    // had focus or there is nothing to focus.
    KeepFocus(focusRequester, arrayOf<Any?>(targetId, state.loaded), { hasFocused || targetId == null })

    val showResume = state.settings.value.showResumeRow
    // Keeps only recents whose source still exists, in library order, then caps the row at 15. For
    // example, 20 recents with 3 from a deleted source leave 17, of which the first 15 are shown.
    val resumeEntries = if (showResume) {
        state.library.recents.filter { entry ->
            sources.any { it.id == entry.sourceId }
        }.take(15)
    } else emptyList()

    Column(Modifier.fillMaxSize()) {
        Header(
            hasSources = sources.isNotEmpty(),
            onAdd = { state.navigate(Screen.AddSource()) },
            onSettings = { state.navigate(Screen.Settings) }
        )
        CyanLine()

        // Loading is checked before emptiness, so an empty list seen during loading does not flash
        // the empty-state prompt.
        when {
            !state.loaded -> LoadingBox("Chargement…")
            sources.isEmpty() -> EmptyState(onAdd = { state.navigate(Screen.AddSource()) })
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The label, the row and the spacer are added only when there is at least one
                // entry, so no empty section header appears.
                if (resumeEntries.isNotEmpty()) {
                    item { SectionLabel("REPRISE RAPIDE", Modifier.padding(horizontal = 16.dp)) }
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            items(resumeEntries) { entry ->
                                RecentCard(entry.channel.name, entry.channel.logo) {
                                    // The source is looked up in the current list at click time
                                    // rather than in the list captured at composition. A source
                                    // removed in between makes the click do nothing.
                                    val source = state.sources.value.find { it.id == entry.sourceId }
                                    if (source != null) {
                                        state.openChannelGlobal(source, entry.channel.id)
                                    }
                                }
                            }
                        }
                    }
                    item { Spacer(Modifier.height(6.dp)) }
                }

                item { SectionLabel("MES SOURCES · ${sources.size}", Modifier.padding(horizontal = 16.dp)) }

                // Cards are keyed by source id so Compose keeps each item's state across reorders
                // and deletions. Ids must be unique, because lazy lists reject duplicate keys.
                items(sources, key = { it.id }) { source ->
                    val isTarget = source.id == targetId
                    // Only the target card carries the focus requester. Any card that gains focus
                    // records its id under "sources" and sets hasFocused, so a later return to
                    // this screen restores that card.
                    SourceCard(
                        source = source,
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .then(if (isTarget) Modifier.focusRequester(focusRequester) else Modifier)
                            .onFocusChanged { if (it.isFocused) { hasFocused = true; state.focusMemory["sources"] = source.id } },
                        onClick = OpenSourceAction(state, source),
                        onEdit = EditSourceAction(state, source),
                        onDelete = DeleteSourceAction(state, source, toDelete)
                    )
                }

                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }

    // The dialog captures the source chosen for deletion. Confirming deletes through AppState and
    // then clears pendingDelete, which removes the dialog.
    pendingDelete?.let { source ->
        AppAlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = "Supprimer « ${source.name} » ?",
            text = { Text("Ses préférences et l'état de visionnage seront effacés. Cette action est irréversible.") },
            confirmButton = {
                TextButton(onClick = {
                    state.deleteSource(source)
                    pendingDelete = null
                }) { Text("Supprimer", color = Cm.danger) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("Annuler") }
            }
        )
    }
}

/**
 * Title bar. The add button appears only when sources exist, because the empty state already
 * offers its own add button; settings is always reachable.
 */
@Composable
private fun Header(hasSources: Boolean, onAdd: () -> Unit, onSettings: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, end = 8.dp, top = 18.dp, bottom = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            // The two title parts sit in one row aligned on their bottoms so they read as a single
            // two-colour word.
            Row(verticalAlignment = Alignment.Bottom) {
                Text("Souffly", color = Cm.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text("TV", color = Cm.cyan, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            }
            Text("Lecteur IPTV libre", color = Cm.textMuted, fontSize = 13.sp)
        }
        if (hasSources) {
            Button(onClick = onAdd) { Text("+ Ajouter") }
        }
        IconButton(onClick = onSettings) {
            Icon(AppIcons.settings, contentDescription = "Réglages", tint = Cm.textMuted)
        }
    }
}

/**
 * Centered prompt shown when no source exists, with an icon tile, an explanation of the supported
 * source types and a single add action.
 */
@Composable
private fun EmptyState(onAdd: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        val shape = RoundedCornerShape(26.dp)
        Box(
            modifier = Modifier
                .size(104.dp)
                .clip(shape)
                .background(Cm.cyanGlow)
                .border(1.dp, Cm.cyan.copy(alpha = 0.5f), shape),
            contentAlignment = Alignment.Center
        ) {
            Icon(AppIcons.tv, contentDescription = null, tint = Cm.cyan, modifier = Modifier.size(52.dp))
        }
        Spacer(Modifier.height(24.dp))
        Text("Aucune source", color = Cm.text, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Ajoute une playlist M3U (lien ou fichier), un compte Xtream Codes\nou un portail Stalker (adresse MAC).",
            color = Cm.textMuted,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 440.dp)
        )
        Spacer(Modifier.height(28.dp))
        // Icon padding defaults are used because the button holds an icon before its label.
        Button(onClick = onAdd, contentPadding = ButtonDefaults.ButtonWithIconContentPadding) {
            Icon(AppIcons.add, contentDescription = null, modifier = Modifier.size(18.dp))
            Text("  Ajouter une source")
        }
    }
}

/**
 * Fixed 104dp-wide tile for one quick-resume entry. The channel name is limited to two lines and
 * ends in an ellipsis if longer, so every tile keeps the same width.
 */
@Composable
private fun RecentCard(name: String, logo: String?, onClick: () -> Unit) {
    Column(
        Modifier
            .width(104.dp)
            .tvClickable(onClick = onClick)
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ChannelLogo(url = logo, name = name, size = 64.dp)
        Spacer(Modifier.height(6.dp))
        Text(
            name,
            color = Cm.text,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * One row per source. The caller's modifier is applied first, so its padding and focus hooks sit
 * outside the clipped, bordered card.
 */
@Composable
private fun SourceCard(
    source: Source,
    modifier: Modifier,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Cm.surface)
            .border(1.dp, Cm.outline, shape)
            .tvClickable(shape = shape, onClick = onClick)
            .padding(end = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed 4dp cyan accent strip. Its 64dp height, together with the text column's vertical
        // padding, sets the minimum height of the card.
        Box(Modifier.width(4.dp).height(64.dp).background(Cm.cyan))
        Spacer(Modifier.width(14.dp))
        TypeBadge(source.kindLabel)
        Spacer(Modifier.width(14.dp))
        // The weighted column takes the space left after the badge and the two icon buttons; name
        // and detail are kept to one line each.
        Column(Modifier.weight(1f).padding(vertical = 14.dp)) {
            Text(source.name, color = Cm.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(source.detail, color = Cm.textMuted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconButton(onClick = onEdit) { Icon(AppIcons.edit, contentDescription = "Modifier", tint = Cm.textMuted) }
        IconButton(onClick = onDelete) { Icon(AppIcons.delete, contentDescription = "Supprimer", tint = Cm.danger) }
    }
}
