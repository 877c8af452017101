package fr.brariro.soufflytv.data

import kotlinx.serialization.Serializable

/**
 * Full persisted state. Every field defaults to empty when it is missing
 * from the serialized form.
 */
@Serializable
data class LibraryFile(
    val favorites: List<LibraryEntry> = emptyList(),
    val recents: List<LibraryEntry> = emptyList(),
    val positions: Map<String, Long> = emptyMap(),
    val hidden: List<String> = emptyList(),
    val durations: Map<String, Long> = emptyMap(),
    val watched: List<String> = emptyList(),
    val lastPlayed: Map<String, Long> = emptyMap(),
)
