/*
 * Draws the Replay row for the programme at a list index; each item must be a Programme or the
 * cast fails.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import fr.brariro.soufflytv.model.Programme

internal class ReplayProgrammeIndexItem(
    private val items: List<Any?>,
    private val now: Long,
    private val onPlay: (Programme) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val programme = items[index] as Programme
        // Reuses the click handler until onPlay or the programme changes.
        val onClick = remember(onPlay, programme) {
            ReplayProgrammeClick(onPlay, programme)
        }
        ReplayRow(programme = programme, now = now, onClick = onClick)
    }

}
