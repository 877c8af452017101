package fr.brariro.soufflytv.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import fr.brariro.soufflytv.platform.cancelReminderNotification
import fr.brariro.soufflytv.platform.readAppFile
import fr.brariro.soufflytv.platform.scheduleReminderNotification
import fr.brariro.soufflytv.platform.writeAppFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Reminders-file store. Owns the loaded list — exposed as a Compose snapshot so
 * screens read it directly — plus its persistence. [add]/[remove] also
 * (un)schedule the per-platform "soon-to-air" notification
 * (scheduleReminderNotification/cancelReminderNotification).
 */
class ReminderStore(private val scope: CoroutineScope, private val leadMs: () -> Long) {
    /**
     * Extra fields in the file are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    var reminders by mutableStateOf<List<Reminder>>(emptyList())
        private set

    suspend fun load() {
        // A missing file leaves the current list as is; a file that fails to decode resets it to
        // empty.
        readAppFile(FILE)?.let { reminders = try { json.decodeFromString(ReminderFile.serializer(), it).reminders } catch (e: Exception) { emptyList() } }
    }
    fun find(sourceId: String, channelIds: Collection<String>, start: Long) =
        reminders.firstOrNull { it.sourceId == sourceId && it.start == start && it.channel.id in channelIds }

    /** Add a reminder (no-op if this exact show is already there) and arm its
     *  "soon-to-air" notification. */
    fun add(reminder: Reminder) {
        // A duplicate key returns here, before any scheduling or save.
        if (reminders.any { it.key == reminder.key }) return
        reminders = (reminders + reminder).sortedBy { it.start }
        // A scheduling failure is ignored, so the reminder is still kept and saved.
        runCatching { scheduleReminderNotification(reminder, leadMs()) }
        save()
    }
    /** Re-arm every reminder's heads-up notification. */
    fun rescheduleAll() { reminders.forEach { runCatching { scheduleReminderNotification(it, leadMs()) } } }
    /**
     * Import reminders from another list, adding only the ones this store doesn't
     * already have (by [Reminder.key]) and that haven't already aired.
     */
    fun merge(others: List<Reminder>, now: Long) {
        // add re-checks each key, so duplicates within others are added only once.
        others.filter { it.stop > now && reminders.none { mine -> mine.key == it.key } }.forEach { add(it) }
    }
    fun remove(reminder: Reminder) {
        reminders = reminders.filterNot { it.key == reminder.key }
        runCatching { cancelReminderNotification(reminder) }
        save()
    }
    /** Drop reminders whose programme has already finished airing. */
    fun cleanup(now: Long) { reminders.filterNot { now >= it.stop }.let { if (it.size != reminders.size) { reminders = it; save() } } }
    private fun save() {
        // Built before launching, so the write stores the list as it stands at this call, not a
        // later one.
        val snapshot = ReminderFile(reminders)
        scope.launch { writeAppFile(FILE, json.encodeToString(ReminderFile.serializer(), snapshot)) }
    }

    private companion object {
        const val FILE = "reminders.json"
    }
}
