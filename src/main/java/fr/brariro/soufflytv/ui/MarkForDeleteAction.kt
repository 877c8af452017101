/*
 * Marks a source as pending deletion by writing it into the shared toDelete state, replacing any
 * earlier value.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.model.Source

internal class MarkForDeleteAction(
    private val source: Source,
    private val toDelete: MutableState<Source?>,
) : () -> Unit {
    override fun invoke() {
        toDelete.value = source
    }
}
