package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import kotlin.comparisons.compareValues

/** Ordre croissant sur le numéro de chaîne ; absent = 0. */
class ChannelNumberComparator : Comparator<Channel> {
    /**
     * A missing number ties with 0 and sorts before positive numbers.
     */
    override fun compare(a: Channel, b: Channel) =
        compareValues(a.number ?: 0, b.number ?: 0)
}
