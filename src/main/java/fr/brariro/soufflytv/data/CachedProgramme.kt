/*
 * Serializable holder of two Long values, a String and an optional String.
 */
package fr.brariro.soufflytv.data

import kotlinx.serialization.Serializable

/**
 * Because d has a default, kotlinx decoding accepts input that lacks it and leaves d null.
 */
@Serializable
class CachedProgramme(
    val s: Long,
    val e: Long,
    val t: String,
    val d: String? = null,
)
