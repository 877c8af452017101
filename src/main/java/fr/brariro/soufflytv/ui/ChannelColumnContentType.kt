package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Content type of each row of the channel list; every row has none. */
internal class ChannelColumnContentType(
    private val items: List<Channel>,
) : (Int) -> Any? {
    /**
     * All rows share a null type, yet an index outside items still throws.
     */
    override fun invoke(i: Int): Any? {
        // The item is read, but the content type does not depend on it.
        items[i]
        return null
    }
}
