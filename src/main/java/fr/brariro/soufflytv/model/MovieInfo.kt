/*
 * Holds a movie's name, plot and cover, with optional backdrop, meta, director, cast and trailer
 * details that default to null.
 */
package fr.brariro.soufflytv.model

data class MovieInfo(
    val name: String,
    val plot: String?,
    val cover: String?,
    val backdrop: String? = null,
    val meta: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val trailer: String? = null,
)
