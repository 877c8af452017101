/*
 * Tells whether a programme already has a reminder. It looks up the app's reminders by this
 * source, the channel ids of all the group's variants, and the programme's start time.
 */
package fr.brariro.soufflytv.ui

import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.data.ChannelGroup
import fr.brariro.soufflytv.model.Programme
import fr.brariro.soufflytv.model.Source

internal class ReminderCheck(
    private val state: AppState,
    private val source: Source,
    private val group: ChannelGroup,
) : (Programme) -> Boolean {
    /**
     * Any non-null match counts as true; the list of variant ids is rebuilt on every call.
     */
    override fun invoke(programme: Programme) = state.reminders.find(
        source.id,
        group.variants.map { it.channel.id },
        programme.start,
    ) != null
}
