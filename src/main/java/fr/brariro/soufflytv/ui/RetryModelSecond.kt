/*
 * Callback that calls retry on the given model when it is invoked.
 */
package fr.brariro.soufflytv.ui

private class RetryModelSecond(private val model: BrowserModel) : () -> Unit {
    override fun invoke(): Unit = model.retry()
}
