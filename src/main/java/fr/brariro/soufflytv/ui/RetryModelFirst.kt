/*
 * Callback that asks the given model to retry when it is invoked.
 */
package fr.brariro.soufflytv.ui

private class RetryModelFirst(private val model: BrowserModel) : () -> Unit {
    override fun invoke(): Unit = model.retry()
}
