/*
 * Runs three Robolectric checks on platform services, using the server and DNS table that
 * StandInRule supplies. The reminder test drives ReminderStore into the shadow AlarmManager, then
 * calls ReminderReceiver directly and reads what it posted to the shadow NotificationManager. The
 * DNS test compares checkDns answers, then fetches a playlist through the shared SecureDns.client
 * and sets DnsMode.SYSTEM back before asserting. The sources test saves a Source with one
 * SourceRepository and loads it with another, then corrupts the file to see it moved aside.
 */
package fr.brariro.soufflytv.platform

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.data.DnsMode
import fr.brariro.soufflytv.data.Reminder
import fr.brariro.soufflytv.data.ReminderStore
import fr.brariro.soufflytv.data.SourceRepository
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlatformTest {
    @get:Rule val standIn = StandInRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun reminderAlarmIsScheduledCancelledAndNotified() {
        // Grants the notification permission up front so that the receiver's posting can be
        // checked further down.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The Unconfined dispatcher runs the store's coroutines on the calling thread, so the
        // alarm is already set when add returns; the lambda gives a lead of 120 000 ms, which is
        // two minutes.
        val store = ReminderStore(CoroutineScope(Dispatchers.Unconfined)) { 120_000L }
        val start = System.currentTimeMillis() + 3_600_000
        val reminder = Reminder("s", Channel(id = "101", name = "Info Une", stream = "x"), "Info Une", "Le Journal", start, start + 1_800_000)
        store.add(reminder)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Worked example: start is now plus 3 600 000 ms, so the alarm must fire at start minus
        // 120 000 ms, 58 minutes from now.
        assertEquals(start - 120_000, alarms.nextScheduledAlarm?.triggerAtTime)
        store.remove(reminder)
        // Removing the only reminder must cancel its alarm and leave nothing scheduled.
        assertNull(alarms.nextScheduledAlarm)
        // The title comes from the "titre" extra and the notification id from the "id" extra,
        // which is why id 7 is looked up next.
        ReminderReceiver().onReceive(app, Intent().putExtra("titre", "Ça commence : Le Journal").putExtra("id", 7))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)
        assertEquals("Ça commence : Le Journal", shadowOf(posted).contentTitle)
    }

    @Test
    fun secureDnsResolvesThroughTheStandIn() = runBlocking {
        // Quad9's secure path must return the rule's address for this name and report that it
        // differs from the system resolver's answer.
        val check = checkDns("iptv.stand-in.test", DnsMode.QUAD9)
        assertEquals("127.0.0.1", check.secure)
        assertTrue(check.differs)
        // The app's one client follows the mode: a name only the DNS-over-HTTPS table knows.
        SecureDns.select(DnsMode.CLOUDFLARE)
        val url = "http://iptv.stand-in.test:${standIn.server.port}/playlist.m3u"
        // The use call closes the response, and only the body text is kept.
        val body = SecureDns.client.newCall(Request.Builder().url(url).build()).execute().use { it.body.string() }
        // Puts the shared client back on the system resolver so that later tests see the default
        // mode.
        SecureDns.select(DnsMode.SYSTEM)
        assertTrue(body.startsWith("#EXTM3U"))
    }

    @Test
    fun sourcesAreWrittenReadAndACorruptFileIsKept() = runBlocking {
        val source = Source.Stalker("s", "Portail", "http://127.0.0.1/c/", "00:1A:79:12:34:56")
        SourceRepository().save(source)
        // A second, separate repository has to load from the file, so a match shows that the
        // source went through storage.
        val again = SourceRepository().also { it.load() }
        assertEquals(listOf(source), again.sources.value)
        // Overwrites the sources file with text that is not valid JSON.
        writeAppFile("sources.json", "{abîmé")
        again.load()
        assertEquals(emptyList<Source>(), again.sources.value)
        // After a failed load, the sources list is empty and the unreadable text is kept exactly
        // as it was in the .bak copy.
        assertEquals("{abîmé", readAppFile("sources.json.bak"))
        deleteAppFile("sources.json.bak")
        // A null from readAppFile shows that the backup file is gone, so it cannot affect later
        // tests.
        assertNull(readAppFile("sources.json.bak"))
    }
}
