/*
 * Maps an index to a lazy-list key by applying the key function to the index and its season.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Season

class SeasonItemKeys(
    private val key: (Int, Season) -> Any,
    private val items: List<Season>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
