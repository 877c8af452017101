package fr.brariro.soufflytv.ui

class ReplayChannelContentTypeLambda(
    val contentType: (fr.brariro.soufflytv.data.ChannelGroup) -> Any?,
    val items: List<fr.brariro.soufflytv.data.ChannelGroup>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of the group there.
     */
    override fun invoke(i: Int) = contentType(items[i])
}
