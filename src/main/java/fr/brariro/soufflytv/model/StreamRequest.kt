package fr.brariro.soufflytv.model

/** Requête de lecture. */
data class StreamRequest(
    val url: String,
    val title: String,
    val headers: Map<String, String> = emptyMap(),
)
