/*
 * Handles a tap on a resume entry by picking an action from the item's type: play it among the
 * live entries, open a series, or play anything else on its own.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.LibraryEntry
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Source

/** Click handler for one resume entry. */
internal class HistoryItemClick(
    private val item: Channel,
    private val entries: List<LibraryEntry>,
    private val state: AppState,
    private val source: Source,
) : () -> Unit {
    override fun invoke() =
        when (item.type) {
            ItemType.LIVE -> {
                // Keeps only live channels, in entry order, so playback can move between them.
                val lives = entries.map { it.channel }.filter { it.type == ItemType.LIVE }
                // indexOf returns -1 when the item is not found, so coercing starts playback at 0
                // instead.
                state.play(source, lives, lives.indexOf(item).coerceAtLeast(0))
            }

            ItemType.SERIES -> {
                // Series are opened, not played.
                state.openItem(source, listOf(item), 0)
            }

            else -> {
                state.play(source, listOf(item), 0)
            }
        }
}
