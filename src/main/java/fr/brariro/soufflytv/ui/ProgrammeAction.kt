/*
 * Programme click handler that pairs the clicked programme with this row's channel group. It
 * stores the pair in the shared pending-action state through setPendingPair.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme

internal class ProgrammeAction(
    private val group: ChannelGroup,
    private val actions: MutableState<Pair<ChannelGroup, Programme>?>,
) : (Programme) -> Unit {
    override fun invoke(programme: Programme) = setPendingPair(actions, group to programme)
}
