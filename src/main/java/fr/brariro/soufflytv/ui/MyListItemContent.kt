package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source

/** Item composition for the saved-items grid. */
internal class MyListItemContent(
    private val items: List<Channel>,
    private val live: List<Channel>,
    private val firstFocus: Modifier,
    private val state: AppState,
    private val source: Source,
    private val vod: List<Channel>,
    private val model: BrowserModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The first cell takes firstFocus only when live is empty. onClick is rebuilt when state,
        // source, vod or index changes; the favorite action when model or item changes.
        PosterCard(
            item = item,
            showTitle = true,
            modifier = if (live.isEmpty() && index == 0) firstFocus else Modifier,
            onClick = remember(state, source, vod, index) { MyListOpenAction(state, source, vod, index) },
            onToggleWatched = remember(model, item) { MyListFavoriteAction(model, item) },
        )
    }
}
