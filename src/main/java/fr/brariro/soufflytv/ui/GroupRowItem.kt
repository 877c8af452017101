package fr.brariro.soufflytv.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source

/**
 * Renders guide row i; every row shares one focus requester, clock and set of dialog states.
 */
private class GroupRowItem(
    private val items: List<ChannelGroup>,
    private val model: BrowserModel,
    private val metrics: GuideMetrics,
    private val clock: Long,
    private val requester: FocusRequester,
    private val state: AppState,
    private val source: Source,
    private val targetFocused: MutableState<Boolean>,
    private val actions: MutableState<Pair<ChannelGroup, Programme>?>,
    private val chooser: MutableState<GuideChoice?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]

        // TargetFocusChanged is remembered without keys, so it keeps the first targetFocused
        // instance for this item.
        GuideRow(
            model = model,
            group = group,
            rowIndex = i,
            metrics = metrics,
            clock = clock,
            focusRequester = requester,
            onTargetFocused = remember { TargetFocusChanged(targetFocused) },
            onPlay = remember(model, state, source, group) {
                // actions and chooser are not remember keys; a newly passed MutableState is only
                // picked up once another key changes.
                ProgrammePlay(
                    group = group,
                    model = model,
                    state = state,
                    source = source,
                    actions = actions,
                    chooser = chooser,
                )
            },
            onProgrammeAction = remember(group) { ProgrammeAction(group, actions) },
            isReminded = remember(state, source, group) { ReminderCheck(state, source, group) },
        )
    }
}
