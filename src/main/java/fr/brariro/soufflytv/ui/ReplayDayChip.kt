package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Onglet d'un jour de replay ; sélectionné quand c'est le jour [day] choisi. */
@Composable
internal fun ReplayDayChip(label: String, day: String?, model: BrowserModel) {
    val onClick = remember(model, label) {
        ReplayDaySelect(model, label)
    }
    // Selected when the label text equals day.
    Pill(label, selected = label == day, onClick = onClick)
}
