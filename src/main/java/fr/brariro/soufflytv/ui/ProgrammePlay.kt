/*
 * Channel click handler for a guide row. It forwards the row's group, the clicked programme, the
 * model, the app state, the source and both dialog states to guidePagePlay. The programme may be
 * null, and guidePagePlay still receives the call.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source

internal class ProgrammePlay(
    private val group: ChannelGroup,
    private val model: BrowserModel,
    private val state: AppState,
    private val source: Source,
    private val actions: MutableState<Pair<ChannelGroup, Programme>?>,
    private val chooser: MutableState<GuideChoice?>,
) : (Programme?) -> Unit {
    override fun invoke(programme: Programme?) = guidePagePlay(
        model = model,
        state = state,
        source = source,
        pendingPair = actions,
        guideChoice = chooser,
        group = group,
        programme = programme,
    )
}
