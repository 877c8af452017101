/*
 * Focus callback that copies the current isFocused flag into a Boolean state. It overwrites the
 * value on every focus event.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class SourceFocusChanged(
    private val sourceFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        sourceFocused.value = focusState.isFocused
    }
}
