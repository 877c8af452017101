/*
 * Copies the observed element's focus into the state that scrollToSelectedCategory checks before
 * it moves focus.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

private class SelectedFocusListener(
    private val selectedFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        selectedFocused.value = focusState.isFocused
    }
}
