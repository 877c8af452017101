/*
 * Click callback that selects its group for replay and clears any previously chosen day.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.data.ChannelGroup

internal class ReplayGroupSelectAction(
    val model: BrowserModel,
    val group: ChannelGroup,
) : () -> Unit {
    override fun invoke() {
        model.replayGroupKey = group.key
        model.replayDay = null
    }
}
