package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Programme
import kotlin.comparisons.compareValues

/** Ordre croissant sur l'instant de début d'un programme de replay. */
class ReplayStartComparator : Comparator<Programme> {
    /**
     * Same ordering as EpgStartComparator; equal starts return 0.
     */
    override fun compare(a: Programme, b: Programme) = compareValues(a.start, b.start)
}
