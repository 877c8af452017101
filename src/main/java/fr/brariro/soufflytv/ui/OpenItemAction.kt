package fr.brariro.soufflytv.ui

import androidx.compose.runtime.State
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source

/** Click a tile: open the item at [index] within the current filtered list. */
private class OpenItemAction(
    private val state: AppState,
    private val source: Source,
    private val index: Int,
    private val filtered: State<List<Channel>>,
) : () -> Unit {
    /**
     * Reads filtered.value at click time, so index applies to the list then current.
     */
    override fun invoke() = state.openItem(source, filtered.value, index)
}
