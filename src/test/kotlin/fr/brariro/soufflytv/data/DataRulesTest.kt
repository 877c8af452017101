/*
 * Robolectric tests of data-layer rules: the cap and order of the recents list, watched detection
 * from saved progress, hidden ids, an encrypted account backup, and the parental PIN guard. The
 * stores are given an Unconfined scope, so coroutines they launch start at once in the calling
 * thread.
 */
package fr.brariro.soufflytv.data

import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.AndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /**
     * The stores read and write app files, which needs the application context set first.
     */
    @Before fun context() = AndroidApp.setContext(RuntimeEnvironment.getApplication())

    private fun channel(id: String) = Channel(id = id, name = "Chaîne $id", stream = "http://127.0.0.1/$id.ts")

    @Test
    fun libraryCapsRecentsAndMarksWatched() {
        val library = LibraryStore(scope)
        (1..70).forEach { library.addRecent("s", channel("$it")) }
        library.addRecent("s", channel("5"))
        assertEquals(60, library.recents.size)
        assertEquals("5", library.recents.first().channel.id)
        // 30 min into a 60 min film: resume; with 50 s left: watched and the position dropped.
        library.saveProgress("s|film", 1_800_000, 3_600_000)
        assertEquals(1_800_000L, library.position("s|film"))
        assertFalse(library.isWatched("s|film"))
        // 3 550 000 of 3 600 000 ms leaves 50 s, enough to count the film as watched.
        library.saveProgress("s|film", 3_550_000, 3_600_000)
        assertTrue(library.isWatched("s|film"))
        assertNull(library.position("s|film"))
        library.setHidden("s", fr.brariro.soufflytv.model.Section.LIVE, listOf("1", "2"), hidden = true)
        assertEquals(setOf("1", "2"), library.hiddenIds("s", fr.brariro.soufflytv.model.Section.LIVE))
    }

    @Test
    fun backupRoundTripAndWrongPassword() {
        val backup = AccountBackup(1L, listOf(Source.Xtream("x", "Serveur", "http://127.0.0.1", "demo", "s3cret")))
        val text = AccountBackupCodec.encode(backup, "motdepasse")
        // The encoded text must not contain the source's password in plain text.
        assertFalse(text.contains("s3cret"))
        assertEquals(backup, AccountBackupCodec.decode(text, "motdepasse"))
        // A wrong password raises BackupException with this exact message.
        assertEquals("Mot de passe incorrect", assertThrows(BackupException::class.java) { AccountBackupCodec.decode(text, "autre mot") }.message)
    }

    @Test
    fun parentalGuardAsksThePinOnlyForLockedZones() {
        val settings = SettingsStore(scope)
        val parental = ParentalControl(settings)
        var runs = 0
        // With no PIN set yet, the guarded action runs at once.
        parental.guard(ParentalLock.SETTINGS, "Réglages") { runs++ }
        assertEquals(1, runs)
        parental.setPin("1234")
        // With the adult lock turned off, the ADULT guard below runs without asking for the PIN.
        settings.update { it.copy(lockAdult = false) }
        parental.lockNow()
        parental.guard(ParentalLock.ADULT, "Adultes") { runs++ }
        assertEquals(2, runs)
        // The settings zone is locked, so the action is held back and a prompt carries its reason.
        parental.guard(ParentalLock.SETTINGS, "Réglages") { runs++ }
        assertEquals("Réglages", parental.prompt?.reason)
        // A wrong PIN is refused and the held action still has not run.
        assertFalse(parental.submit("0000"))
        assertEquals(2, runs)
        // The right PIN runs the held action once and clears the prompt.
        assertTrue(parental.submit("1234"))
        assertEquals(3, runs)
        assertNull(parental.prompt)
    }
}
