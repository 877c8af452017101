package fr.brariro.soufflytv.model

/** Détail d'une série. */
data class SeriesInfo(
    val name: String,
    val plot: String?,
    val cover: String?,
    val meta: String?,
    val seasons: List<Season>,
    val backdrop: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val trailer: String? = null,
)
