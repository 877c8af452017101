package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/**
 * Key of each row of the channel list, built from the row's index and its channel.
 */
internal class ChannelColumnKey(
    private val key: (Int, Channel) -> Any,
    private val items: List<Channel>,
) : (Int) -> Any {
    /**
     * An index outside items throws, so i must stay below items.size.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
