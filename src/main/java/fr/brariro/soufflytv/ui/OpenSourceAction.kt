/*
 * Saves the source id in focusMemory under "sources", then opens that source through AppState.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.model.Source

internal class OpenSourceAction(
    private val state: AppState,
    private val source: Source,
) : () -> Unit {
    override fun invoke() {
        state.focusMemory["sources"] = source.id
        state.open(source)
    }
}
