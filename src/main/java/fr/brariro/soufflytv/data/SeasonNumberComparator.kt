package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Season
import kotlin.comparisons.compareValues

/** Ordre croissant sur le numéro de saison. */
class SeasonNumberComparator : Comparator<Season> {
    /**
     * Seasons sharing a number compare equal, so stable sorts keep input order.
     */
    override fun compare(a: Season, b: Season) = compareValues(a.number, b.number)
}
