/*
 * Asks the parental guard for the accounts lock with a prompt naming the source. It passes a
 * MarkForDeleteAction, which only records the source in toDelete, so nothing is removed here.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.runtime.MutableState
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ParentalLock
import fr.brariro.soufflytv.model.Source

internal class DeleteSourceAction(
    private val state: AppState,
    private val source: Source,
    private val toDelete: MutableState<Source?>,
) : () -> Unit {
    override fun invoke() {
        // La suppression passe par le verrou parental des comptes.
        state.parental.guard(ParentalLock.ACCOUNTS, "Supprimer « ${source.name} »", MarkForDeleteAction(source, toDelete))
    }
}
