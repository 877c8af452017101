/*
 * Renders one season pill per lazy-list index, highlighted when that index equals the shared
 * seasonIndex state.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Season

class SeasonItemContent(
    private val items: List<Season>,
    private val seasonIndex: MutableIntState,
    private val state: AppState,
    private val seasonKey: String,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val season = items[i]
        Pill(
            "Saison ${season.number}",
            i == seasonIndex.intValue,
            onClick = {
                seasonIndex.intValue = i
                state.focusMemory[seasonKey] = i.toString()
            },
        )
    }
}
