/*
 * Robolectric tests of how MainActivity starts and leaves when the last channel resumes. Each test
 * saves an Xtream source that points at the StandInRule server. It then writes settings.json and
 * library.json so that the first live channel is the only recent item, and builds the activity.
 * Playback is taken as started once the server has logged a request for that channel's stream. The
 * composition clock is advanced by hand through step, because the player's loops never let Compose
 * idle.
 */
package fr.brariro.soufflytv

import android.view.Display
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import fr.brariro.soufflytv.data.LibraryEntry
import fr.brariro.soufflytv.data.LibraryFile
import fr.brariro.soufflytv.data.Settings
import fr.brariro.soufflytv.data.SourceRepository
import fr.brariro.soufflytv.data.createHttpClient
import fr.brariro.soufflytv.data.createProvider
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.writeAppFile
import fr.brariro.soufflytv.player.FrameRateSwitcher
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    /** A stand-in source whose first live channel was the last one watched, then MainActivity started. */
    private fun startAfterWatching(settings: Settings): ActivityController<MainActivity> {
        // Installed before the activity is built, so the player finds decoders for the clip.
        Decoders.install()
        // Frames advance only through compose.step from here on.
        compose.mainClock.autoAdvance = false
        val source = Source.Xtream("x", "Serveur", standIn.server.base, "demo", "s3cret")
        val channel = runBlocking {
            SourceRepository().save(source)
            // The first channel of live category "1" becomes the recent entry that the app should
            // resume.
            createProvider(source, createHttpClient()).channels(Section.LIVE, "1").first()
        }
        // encodeDefaults writes every field, so the file holds the whole Settings and not only the
        // non-default values.
        val json = Json { encodeDefaults = true }
        writeAppFile("settings.json", json.encodeToString(Settings.serializer(), settings))
        writeAppFile("library.json", json.encodeToString(LibraryFile.serializer(), LibraryFile(recents = listOf(LibraryEntry(source.id, channel, 1L)))))
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** The player asked the stand-in for the channel's stream (the composition's clock is stepped by hand). */
    private fun streamAsked(): Boolean {
        compose.step()
        // Matches the live stream path for this source's credentials and stream id 101, whatever
        // the file extension.
        return standIn.server.requests.any { it.startsWith("/live/demo/s3cret/101.") }
    }

    @Test
    fun theLastChannelResumesAtStart() {
        startAfterWatching(Settings(resumeLastChannel = true))
        idleUntil { streamAsked() }
    }

    @Test
    fun leavingTheAppWhilePlayingEntersPictureInPicture() {
        val activity = startAfterWatching(Settings(resumeLastChannel = true))
        idleUntil { streamAsked() }
        // Simulates the user leaving the app, which is the moment picture-in-picture is decided.
        activity.userLeaving()
        assertTrue(activity.get().isInPictureInPictureMode)
    }

    @Test
    fun withoutAutoPipLeavingDoesNot() {
        val activity = startAfterWatching(Settings(resumeLastChannel = true, autoPip = false))
        idleUntil { streamAsked() }
        activity.userLeaving()
        assertFalse(activity.get().isInPictureInPictureMode)
    }

    @Test
    fun leavingThePlayerPutsBackTheDisplayMode() {
        val activity = startAfterWatching(Settings(resumeLastChannel = true)).get()
        idleUntil { streamAsked() }
        val display = activity.windowManager.defaultDisplay
        val mode = display.mode
        // Adds a second mode with the same resolution at 50 Hz, whose id is one above the current
        // mode.
        ShadowDisplayManager.setSupportedModes(display.displayId, mode, Display.Mode(mode.modeId + 1, mode.physicalWidth, mode.physicalHeight, 50f))
        val before = activity.window.attributes.preferredDisplayModeId
        // What the player's frame callback does for a 25 fps video.
        FrameRateSwitcher.apply(activity, 25f)
        // 25 fps should select the 50 Hz mode added above.
        assertEquals(mode.modeId + 1, activity.window.attributes.preferredDisplayModeId)
        // Back hides the player's controls, then leaves the player.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.step()
        activity.onBackPressedDispatcher.onBackPressed()
        // After leaving the player, the preferred mode id must go back to the value it had before
        // the switch.
        idleUntil { compose.step(); activity.window.attributes.preferredDisplayModeId == before }
    }
}
