package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.LibraryEntry

@Composable
private fun SourcesRecentRow(
    items: List<LibraryEntry>,
    state: AppState,
    recents: List<Any>,
) {
    LazyRow {
        // Each click passes the tapped entry together with the full recents list to selectChannel.
        items(items) { entry ->
            RecentCard(entry.channel.name, entry.channel.logo, onClick = { state.selectChannel(entry, recents) })
        }
    }
}
