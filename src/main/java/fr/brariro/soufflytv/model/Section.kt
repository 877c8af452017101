/*
 * Maps each browsing section to a display label and the item types it shows.
 */
package fr.brariro.soufflytv.model

enum class Section(val label: String, val types: Set<ItemType>) {
    LIVE("TV en direct", setOf(ItemType.LIVE)),
    MOVIES("Films", setOf(ItemType.MOVIE)),
    /**
     * Series also include their episodes, so both types belong here.
     */
    SERIES("Séries", setOf(ItemType.SERIES, ItemType.EPISODE)),
}
