/*
 * Loads a section's categories from the source's provider and shows hide/show toggles that write
 * lists of ids to state.library through setHidden. Hidden ids are read from the library on each
 * composition and compared with the loaded list to get counts, chip states and row labels. The
 * screen shows one of four states: error, loading, empty or content. Content offers bulk toggles
 * for all categories, for each group from groupCategories and for the current search matches, plus
 * one toggle per category. GroupChip gets the hidden set and reports back only a show-all or
 * hide-all choice.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.CategoryGroup
import fr.brariro.soufflytv.data.groupCategories
import fr.brariro.soufflytv.data.toUserMessage
import fr.brariro.soufflytv.model.Category
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.ui.theme.Cm
import fr.brariro.soufflytv.ui.theme.monoLabel
import java.util.concurrent.CancellationException

/**
 * Per-section show/hide toggles for the categories of a source.
 * Categories can be shown or hidden all at once, by group, by search
 * result or one by one; the choice is stored in the LibraryStore.
 */
@Composable
fun ManageCategoriesScreen(state: AppState, source: Source, section: Section) {
    // Keyed on source so recompositions reuse the provider, while a different source gets a new
    // one.
    val provider = remember(source) { state.provider(source) }
    val library = state.library
    // Null means "not loaded yet", which is different from an empty result; the when block relies
    // on this to pick the loading box.
    var categories by remember { mutableStateOf<List<Category>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this restarts the LaunchedEffect below; the error box's retry does exactly
    // that.
    var reloadKey by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") }

    LaunchedEffect(reloadKey) {
        // The error is cleared before fetching, so a retry falls through to the loading box (or
        // the last loaded list) while the request runs.
        error = null
        try {
            categories = provider.categories(section)
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            error = t.toUserMessage()
        }
    }

    // Before loading finishes this is empty, so the top bar reads "0 / 0".
    val list = categories ?: emptyList()
    val hidden = library.hiddenIds(source.id, section)
    // Grouping is recomputed only when the loaded list changes, not on every search keystroke.
    val groups = remember(list) { groupCategories(list) }
    // Trimmed so a whitespace-only query shows the whole list; " news " matches "World News"
    // because the comparison ignores case.
    val visibleSearch = search.trim()
    val filtered = if (visibleSearch.isEmpty()) list else list.filter { it.name.contains(visibleSearch, ignoreCase = true) }
    // Counts only ids in the loaded list, so stored hidden ids for categories the provider no
    // longer returns do not lower the total. Example: 10 categories with 3 hidden gives "7 / 10
    // AFFICHÉES".
    val hiddenCount = list.count { c -> c.id in hidden }

    Column(Modifier.fillMaxSize()) {
        TopBar(
            title = "Catégories · ${section.label}",
            onBack = { state.back() },
            trailing = "${list.size - hiddenCount} / ${list.size} AFFICHÉES",
        )
        // Error is checked first, so a failed first load shows the error instead of the loading
        // box.
        when {
            error != null -> ErrorBox(error!!, { reloadKey++ })
            categories == null -> LoadingBox("Chargement des catégories…")
            list.isEmpty() -> EmptyHint("Aucune catégorie dans cette rubrique")
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 24.dp)) {
                item {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // These act on every loaded id and ignore the search filter.
                        Pill("Tout afficher", selected = false) { library.setHidden(source.id, section, list.map { it.id }, hidden = false) }
                        Pill("Tout masquer", selected = false) { library.setHidden(source.id, section, list.map { it.id }, hidden = true) }
                    }
                }
                // The group row is left out when groupCategories returns no groups.
                if (groups.isNotEmpty()) {
                    item { SectionLabel("GROUPES D'ABONNEMENT") }
                    item {
                        LazyRow(
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // Each chip passes every id in its group; show = true clears the
                            // hidden flag for all of them.
                            items(groups) { group ->
                                GroupChip(group, hidden) { show ->
                                    library.setHidden(source.id, section, group.categories.map { it.id }, hidden = !show)
                                }
                            }
                        }
                    }
                }
                item {
                    SearchField(
                        value = search,
                        onValueChange = { search = it },
                        placeholder = "Rechercher une catégorie",
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
                // Shown only when a non-empty query has matches; the pills act only on the
                // filtered ids. For example, 4 matches give "Masquer les 4 trouvées".
                if (visibleSearch.isNotEmpty() && filtered.isNotEmpty()) {
                    item {
                        Row(
                            Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Pill("Afficher les ${filtered.size} trouvées", selected = false) { library.setHidden(source.id, section, filtered.map { it.id }, hidden = false) }
                            Pill("Masquer les ${filtered.size} trouvées", selected = false) { library.setHidden(source.id, section, filtered.map { it.id }, hidden = true) }
                        }
                    }
                }
                item { SectionLabel("CATÉGORIES") }
                // Keyed by id so rows keep their identity as the filter changes; ids must be
                // unique within the list.
                items(filtered, key = { it.id }) { category ->
                    val isHidden = category.id in hidden
                    TvRow(
                        title = category.name,
                        subtitle = "",
                        leadingLabel = null,
                        onClick = { library.setHidden(source.id, section, listOf(category.id), hidden = !isHidden) },
                        trailingContent = {
                            Text(
                                if (isHidden) "○ MASQUÉE" else "● AFFICHÉE",
                                color = if (isHidden) Cm.textMuted else Cm.magenta,
                                style = monoLabel,
                            )
                        },
                    )
                }
            }
        }
    }
}

/** Chip for a category group: name plus its shown/hidden count; clicking it shows or hides the whole group. */
@Composable
private fun GroupChip(group: CategoryGroup, hiddenIds: Set<String>, onToggle: (showAll: Boolean) -> Unit) {
    // For an empty group, total and hiddenInGroup are both 0, so allVisible and allHidden are both
    // true. Clicking then asks to show, and the label reads "0 affichées".
    val total = group.categories.size
    val hiddenInGroup = group.categories.count { it.id in hiddenIds }
    val allVisible = hiddenInGroup == 0
    val allHidden = hiddenInGroup == total
    val shape = RoundedCornerShape(12.dp)
    // The cyan border marks groups where nothing is hidden; partly or fully hidden groups get the
    // outline color.
    Column(
        Modifier
            .border(1.dp, if (allVisible) Cm.cyan else Cm.outline, shape)
            .tvClickable(allVisible, shape) {
                // Fully hidden groups get shown, any other state gets hidden.
                onToggle(allHidden)
            }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            group.name,
            color = when {
                // allVisible is tested first, so an empty group takes the cyan style.
                allVisible -> Cm.cyan
                allHidden -> Cm.textMuted
                else -> Cm.text
            },
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            textDecoration = if (allHidden) TextDecoration.LineThrough else null,
        )
        Spacer(Modifier.height(2.dp))
        // Partial groups show shown/total. For example, 5 categories with 2 hidden gives "3/5".
        Text(
            when {
                allVisible -> "$total affichées"
                allHidden -> "$total masquées"
                else -> "${total - hiddenInGroup}/$total"
            },
            color = Cm.textMuted,
            style = monoLabel,
        )
    }
}
