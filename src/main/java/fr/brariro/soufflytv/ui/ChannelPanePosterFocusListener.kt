package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Records in [posterFocused] whether the poster in [ChannelPane] holds focus.
 */
internal class ChannelPanePosterFocusListener(
    private val posterFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(s: FocusState) {
        // Uses isFocused rather than hasFocus, so focus on a child reads as false.
        posterFocused.value = s.isFocused
    }
}
