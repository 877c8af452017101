package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ReplayProgrammeDay(
    private val items: List<Any?>,
    private val day: String,
    private val model: BrowserModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Items must be day labels (String), or this cast throws.
        val label = items[index] as String
        val onClick = remember(model, label) {
            ReplayDaySelect(model, label)
        }
        // Selected when the label text equals day.
        Pill(label, selected = label == day, onClick = onClick)
    }

}
