/*
 * Lists the kinds of catalog items; only movies and episodes count as VOD.
 */
package fr.brariro.soufflytv.model

enum class ItemType {
    LIVE,
    MOVIE,
    SERIES,
    EPISODE;

    val isVod: Boolean get() = this == MOVIE || this == EPISODE
}
