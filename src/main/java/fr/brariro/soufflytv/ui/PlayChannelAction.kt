package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.LibraryEntry

internal class PlayChannelAction(
    private val state: AppState,
    private val entry: LibraryEntry,
    private val recents: List<LibraryEntry>,
) : () -> Unit {
    override fun invoke() {
        // Does nothing when the source id no longer resolves.
        val src = state.sourceById(entry.sourceId) ?: return
        // Lance dans le contexte « Récents » : seules les entrées de la même source.
        val ctx = recents.filter { it.sourceId == entry.sourceId }
        // If entry is not in the filtered list, indexOf gives -1 and coerceAtLeast(0) starts at
        // the first channel.
        state.play(src, ctx.map { it.channel }, ctx.indexOf(entry).coerceAtLeast(0))
    }
}
