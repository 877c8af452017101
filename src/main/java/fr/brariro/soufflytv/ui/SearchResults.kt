package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.model.Channel

/**
 * Résultats de recherche, groupés par type de contenu.
 */
data class SearchResults(
    val live: List<Channel>,
    val movies: List<Channel>,
    val series: List<Channel>,
) {
    /**
     * A single match in any of the three groups makes the results non-empty.
     */
    fun isEmpty() = live.isEmpty() && movies.isEmpty() && series.isEmpty()
}
