package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Programme

/**
 * Ascending start; ties give 0, so stable sorts keep input order.
 */
internal class ReplayStartComparator : Comparator<Programme> {
    override fun compare(o1: Programme, o2: Programme): Int {
        return o1.start.compareTo(o2.start)
    }
}
