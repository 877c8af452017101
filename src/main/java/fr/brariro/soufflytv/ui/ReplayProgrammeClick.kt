package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Programme

// Lance la lecture d'un programme Replay via `onPlay`.
internal class ReplayProgrammeClick(
    private val onPlay: (Programme) -> Unit,
    private val programme: Programme,
) : () -> Unit {
    override fun invoke() {
        // Passes the programme captured at construction.
        onPlay(programme)
    }
}
