package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Programme
import kotlin.comparisons.compareValues

/** Ordre croissant sur l'instant de début d'un programme. */
class EpgStartComparator : Comparator<Programme> {
    /**
     * Equal starts return 0, so a stable sort keeps their input order.
     */
    override fun compare(a: Programme, b: Programme) = compareValues(a.start, b.start)
}
