package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.model.Category

// Pilule d'une catégorie Replay, sélectionnée si c'est la catégorie
// courante du modèle.
@Composable
internal fun ReplayCategoryChip(category: Category, model: BrowserModel) {
    // Keyed on model and category, so the click handler is rebuilt only when either changes.
    val onClick = remember(model, category) { { model.selectReplayCategory(category) } }
    // Matched by id, not by instance; with no current category, no pill is selected.
    Pill(category.name, selected = model.replayCategory?.id == category.id, onClick = onClick)
}
