package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source

/** Opens a saved item from its position in the full list. */
internal class MyListOpenAction(
    private val state: AppState,
    private val source: Source,
    private val vod: List<Channel>,
    private val index: Int,
) : () -> Unit {
    /**
     * The whole vod list goes to openItem, so index must be a position in vod.
     */
    override fun invoke() = state.openItem(source, vod, index)
}
