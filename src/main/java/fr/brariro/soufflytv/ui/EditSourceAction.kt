/*
 * Opens the AddSource screen with the existing source, so editing a source uses the same screen as
 * adding one.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.model.Source

internal class EditSourceAction(
    private val state: AppState,
    private val source: Source,
) : () -> Unit {
    override fun invoke() {
        state.navigate(Screen.AddSource(source))
    }
}
