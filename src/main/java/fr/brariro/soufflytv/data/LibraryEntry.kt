/*
 * Holds a channel with its source id and a Long `at`, serializable.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import kotlinx.serialization.Serializable

/**
 * Channel must itself be serializable for this plugin annotation to compile.
 */
@Serializable
data class LibraryEntry(
    val sourceId: String,
    val channel: Channel,
    val at: Long,
)
