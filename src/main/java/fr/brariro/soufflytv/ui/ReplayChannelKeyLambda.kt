package fr.brariro.soufflytv.ui

class ReplayChannelKeyLambda(
    val key: (fr.brariro.soufflytv.data.ChannelGroup) -> Any,
    val items: List<fr.brariro.soufflytv.data.ChannelGroup>,
) : (Int) -> Any {
    /**
     * Maps a list index to its group's key; index must be within items.
     */
    override fun invoke(i: Int) = key(items[i])
}
