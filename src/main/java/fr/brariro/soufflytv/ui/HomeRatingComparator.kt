/*
 * Ranks channels by ratings the model looks up for each comparison.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

import kotlin.comparisons.compareValues

/** Orders channels by rating, highest first. */
internal class HomeRatingComparator(private val model: BrowserModel) : Comparator<Channel> {
    /**
     * Passing b before a reverses natural order.
     */
    override fun compare(a: Channel, b: Channel) = compareValues(model.ratingOf(b), model.ratingOf(a))
}
