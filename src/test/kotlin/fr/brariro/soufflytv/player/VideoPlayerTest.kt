/*
 * Plays a clip of about two seconds from the StandInRule server through the VideoPlayer composable
 * in a Robolectric activity, watching it through PlayerController and the status callback.
 * Robolectric's main looper does not run on its own, so idleUntil steps it in 50 ms slices, for at
 * most 30 seconds. The test waits for two audio tracks and Playing, switches to the
 * audio-description track and the zoom aspect, checks that both reach the PlayerView in the view
 * tree, then waits for Ended and for the polled duration.
 */
package fr.brariro.soufflytv.player

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Modifier
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import fr.brariro.soufflytv.Decoders
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.model.StreamRequest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoPlayerTest {
    @get:Rule val standIn = StandInRule()

    private fun idleUntil(condition: () -> Boolean) {
        // The helper gives up silently at the deadline, so a timeout shows up as the following
        // assertion failing.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            // Moves the paused main looper's clock forward 50 ms and runs whatever became due,
            // including the controller's posted polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The short real sleep lets work on other threads move on between looper steps.
            Thread.sleep(5)
        }
    }

    /**
     * Depth-first search of the view tree for the first PlayerView; it returns null when there is
     * none, so the caller's !! fails if VideoPlayer attached no PlayerView.
     */
    private fun View.playerView(): PlayerView? =
        this as? PlayerView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).playerView() } }

    @Test
    fun standInClipPlaysToItsEndWithTheChosenAudioAndAspect() {
        Decoders.install()
        val controller = PlayerController()
        val statuses = mutableListOf<PlayerStatus>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Each status the callback reports is appended, so statuses keeps the whole sequence
            // in order.
            VideoPlayer(
                StreamRequest("${standIn.server.base}/movie/demo/s3cret/501.ts", "Course Poursuite"),
                controller, PlayerOptions(live = false, buffer = BufferMode.LOW), Modifier,
            ) { statuses += it }
        }
        // The loop waits for both the track list and the Playing status, because either can arrive
        // first.
        idleUntil { controller.audioTracks.size == 2 && PlayerStatus.Playing in statuses }
        // French first, then the audio-description track told by its language code.
        assertEquals(listOf(false, true), controller.audioTracks.map { it.audioDescription })
        // pickAudioTrack returns null when no track matches, hence the !!; here it must pick the
        // second track.
        val description = pickAudioTrack(controller.audioTracks, wantAudioDescription = true)!!
        controller.selectAudio(description.id)
        controller.aspect = AspectMode.ZOOM
        // Sends the apply notifications for pending global snapshot writes, such as the aspect
        // change, so that composition reacts to them.
        Snapshot.sendApplyNotifications()
        val view = activity.window.decorView.playerView()!!
        // The track selection and the resize mode are both applied asynchronously, so the loop
        // polls until the player and the view reflect both.
        idleUntil { controller.audioTracks.firstOrNull { it.selected }?.id == description.id && view.resizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM }
        assertEquals(description.id, controller.audioTracks.single { it.selected }.id)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        idleUntil { PlayerStatus.Ended in statuses }
        assertTrue(statuses.toString(), PlayerStatus.Ended in statuses)
        // The controller polls the player twice a second: it then sees the clip's length and a position
        // (after the end, the player may report a position a little past its length estimate).
        idleUntil { controller.durationMs > 0 && controller.positionMs > 0 }
        // The expected length is 2000 ms, give or take 200 ms of estimation.
        assertEquals(2000.0, controller.durationMs.toDouble(), 200.0)
    }
}
