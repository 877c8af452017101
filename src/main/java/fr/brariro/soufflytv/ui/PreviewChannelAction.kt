package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/** Focus a tile: preview its channel, but only while preview mode is on. */
private class PreviewChannelAction(
    private val previewMode: Boolean,
    private val model: BrowserModel,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        // When preview mode is off, focusing leaves the current preview untouched.
        if (previewMode) model.previewChannel = channel
    }
}
