/*
 * Wraps the reminder list as one serializable root object; an absent list decodes as empty.
 */
package fr.brariro.soufflytv.data

import kotlinx.serialization.Serializable

@Serializable
data class ReminderFile(val reminders: List<Reminder> = emptyList())
