package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import kotlinx.serialization.Serializable

/** Rappel posé depuis le guide sur une émission à venir. */
@Serializable
data class Reminder(
    val sourceId: String,
    val channel: Channel,
    val channelName: String,
    val title: String,
    val start: Long,
    val stop: Long,
) {
    /** Une émission d'une chaîne d'une source : deux rappels de même clé sont le même. */
    val key: String get() = "$sourceId|${channel.id}|$start"
}
