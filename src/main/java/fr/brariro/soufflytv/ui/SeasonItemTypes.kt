/*
 * Returns null as the content type for every season index, after a lookup that throws when out of
 * range.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Season

class SeasonItemTypes(private val items: List<Season>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
