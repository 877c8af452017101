/*
 * Passes press, release and cancel interactions from a collected flow on to another
 * MutableInteractionSource.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

// Forwards only press interactions to the given source
private class PressInteractionCollector(
    private val presses: MutableInteractionSource,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Focus, hover and other interactions are dropped, and emit suspends until the target
        // accepts each press.
        if (value is PressInteraction) presses.emit(value)
    }
}
