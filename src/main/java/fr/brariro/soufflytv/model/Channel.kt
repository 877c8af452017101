/*
 * Models one playable item, live unless told otherwise, as a serializable value with its stream
 * address, request headers, guide identifiers, catch-up settings, replay window and an optional
 * parent series entry.
 */
package fr.brariro.soufflytv.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of serialized input, and parentSeries nests another
 * Channel, so entries can chain.
 */
@Serializable
data class Channel(
    val id: String,
    val name: String,
    val logo: String? = null,
    val categoryId: String? = null,
    val stream: String,
    val number: Int? = null,
    val headers: Map<String, String> = emptyMap(),
    val type: ItemType = ItemType.LIVE,
    val epgId: String? = null,
    val plot: String? = null,
    val tvgId: String? = null,
    val rating: String? = null,
    val added: Long? = null,
    val archiveDays: Int = 0,
    val catchup: String? = null,
    val catchupSource: String? = null,
    val replayStart: Long? = null,
    val replayStop: Long? = null,
    val replayId: String? = null,
    val parentSeries: Channel? = null,
)
