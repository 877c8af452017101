package fr.brariro.soufflytv.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Source

/**
 * Lazy-list item body that draws one SourceCard for the source at the given index.
 */
internal class SourcesItemContent(
    private val items: List<Source>,
    private val focusId: String,
    private val sourceFocus: FocusRequester,
    private val state: AppState,
    private val sourceFocused: MutableState<Boolean>,
    private val toDelete: MutableState<Source?>,
) : @Composable (LazyItemScope.(Int) -> Unit) {
    @Composable
    override fun LazyItemScope.invoke(
        index: Int,
    ) {
        val s = items[index]
        Box(
            Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // focusRequester et onFocusChanged ne sont attachés qu'à la source
            // dont l'id correspond à focusId.
            SourceCard(
                source = s,
                modifier = if (s.id == focusId) {
                    // Only the card whose id equals focusId gets sourceFocus, so focus changes on
                    // other cards never update sourceFocused.
                    Modifier
                        .focusRequester(sourceFocus)
                        .onFocusChanged(
                            remember { SourceFocusChanged(sourceFocused) },
                        )
                } else Modifier,
                onClick = remember(state, s) {
                    OpenSourceAction(
                        state,
                        s,
                    )
                },
                onEdit = remember(state, s) {
                    EditSourceAction(
                        state,
                        s,
                    )
                },
                onDelete = remember(state, s) {
                    // toDelete is not a remember key, so the instance captured first is kept.
                    DeleteSourceAction(
                        state,
                        s,
                        toDelete,
                    )
                },
            )
        }
    }
}
