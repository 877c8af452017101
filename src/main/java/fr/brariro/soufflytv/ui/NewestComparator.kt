package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

import kotlin.comparisons.compareValues

/** Orders channels by added time, newest first; a missing time counts as 0. */
internal class NewestComparator : Comparator<Channel> {
    /**
     * b before a gives descending order, so channels without times sort after positive times.
     */
    override fun compare(a: Channel, b: Channel) = compareValues(b.added ?: 0L, a.added ?: 0L)
}
