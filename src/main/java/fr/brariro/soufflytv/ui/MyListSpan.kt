/*
 * Adapts a span function that needs the item into the grid's index-only span callback by looking
 * the item up itself.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import fr.brariro.soufflytv.model.Channel

/** Span of each cell in the saved-items grid. */
internal class MyListSpan(
    private val span: (LazyGridItemSpanScope, Int, Channel) -> GridItemSpan,
    private val items: List<Channel>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * items[index] throws if index is outside the list.
     */
    override fun invoke(
        screen: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(screen, index, items[index])
}
