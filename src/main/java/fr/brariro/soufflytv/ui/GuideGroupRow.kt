/*
 * Renders the guide row for the channel group at position i. It connects the row's focus, channel
 * click, programme click and reminder test to the shared model, app state and Compose states. The
 * pending programme action and the guide choice are shared states that all rows write to.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source

@Composable
internal fun GuideGroupRow(
    items: List<ChannelGroup>,
    i: Int,
    model: BrowserModel,
    metrics: GuideMetrics,
    clock: Long,
    requester: FocusRequester,
    state: AppState,
    source: Source,
    targetFocused: MutableState<Boolean>,
    actions: MutableState<Pair<ChannelGroup, Programme>?>,
    chooser: MutableState<GuideChoice?>,
) {
        // i must be a valid index into items, or this throws.
        val group = items[i]

        // Each callback is wrapped in remember, so the same instance is reused while its keys stay
        // equal.
        GuideRow(
            model = model,
            group = group,
            index = i,
            metrics = metrics,
            now = clock,
            requester = requester,
            onFocus = remember { TargetFocusChanged(targetFocused) },
            onChannelClick = remember(model, state, source, group) {
                // A channel click hands the group, the pending-action state and the choice state
                // to guide playback.
                ProgrammePlay(
                    group = group,
                    model = model,
                    state = state,
                    source = source,
                    actions = actions,
                    chooser = chooser,
                )
            },
            onProgrammeClick = remember(group) { ProgrammeAction(group, actions) },
            isRecordable = remember(state, source, group) { ReminderCheck(state, source, group) },
        )
    }
