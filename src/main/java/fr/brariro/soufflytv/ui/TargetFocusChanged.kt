/*
 * Focus callback that passes each reported focus flag to setGuideFlag for the shared targetFocused
 * state.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState

internal class TargetFocusChanged(
    private val targetFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) = setGuideFlag(targetFocused, focused)
}
