package fr.brariro.soufflytv.ui

/**
 * Calls [BrowserModel.retry] on behalf of [ChannelPane].
 */
internal class ChannelPaneRetryReference(
    private val model: BrowserModel,
) : () -> Unit {
    override fun invoke() {
        // Forwards unconditionally; whether a retry does anything is up to BrowserModel.
        model.retry()
    }
}
