/*
 * Draws one resume row by reading the entry's library state under a source-and-channel key, then
 * passing it to HistoryRow with a remembered click handler.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.LibraryEntry
import fr.brariro.soufflytv.data.LibraryStore
import fr.brariro.soufflytv.model.ItemType
import fr.brariro.soufflytv.model.Source

/** Item composition for the resume list. */
internal class HistoryItemContent(
    private val items: List<LibraryEntry>,
    private val source: Source,
    private val library: LibraryStore,
    private val firstFocus: Modifier,
    private val entries: List<LibraryEntry>,
    private val state: AppState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val e = items[index]
        val ch = e.channel
        // All three library lookups share this key: source "a" and channel "7" give "a|7".
        val key = "${source.id}|${ch.id}"
        // Falls back to the entry's own time when the library has no last-played value.
        val watchedAt = library.lastPlayed(key) ?: e.at
        // Live channels get no progress.
        val progress = if (ch.type != ItemType.LIVE) library.progress(key) else null
        val watched = library.isWatched(key)
        // Only the first row takes firstFocus, and the handler is rebuilt only when one of its
        // four inputs changes.
        HistoryRow(
            channel = ch,
            time = watchedAt,
            progress = progress,
            watched = watched,
            modifier = if (index == 0) firstFocus else Modifier,
            onClick = remember(ch, entries, state, source) { HistoryItemClick(ch, entries, state, source) },
        )
    }
}
