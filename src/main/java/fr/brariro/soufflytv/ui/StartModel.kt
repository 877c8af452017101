/*
 * Starts the given model, and can only be called from a coroutine.
 */
package fr.brariro.soufflytv.ui

private suspend fun startModel(model: BrowserModel) {
    model.start()
}
