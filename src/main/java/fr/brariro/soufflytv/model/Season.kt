package fr.brariro.soufflytv.model

/** Saison d'une série. */
data class Season(
    val number: Int,
    val episodes: List<Channel>,
)
