/*
 * Focus callback for a replay group: it reports focus changes only for the target group, and in
 * wide mode focusing a group makes it the selected replay group.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.ui.focus.FocusState
import fr.brariro.soufflytv.data.ChannelGroup

internal class ReplayGroupFocusListener(
    val isTarget: Boolean,
    val onTargetFocus: (Boolean) -> Unit,
    val model: BrowserModel,
    val group: ChannelGroup,
) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        if (isTarget) onTargetFocus(state.isFocused)
        // Only a change of group clears the chosen day, so refocusing the current group keeps it.
        if (state.isFocused && model.wide && model.replayGroupKey != group.key) {
            model.replayGroupKey = group.key
            model.replayDay = null
        }
    }
}
