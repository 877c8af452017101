/*
 * Checks the TV guide, reminders and replay against the schedule the StandInRule server publishes,
 * with Compose's clock stopped so that time moves only when the test or a helper steps it. The
 * @Before method installs the decoders, launches the app, saves an Xtream source directly, waits
 * until it is stored and opens Browse. Expected cells and titles are computed from the same
 * schedule at the current wall-clock time, so the assertions follow whatever is on air during the
 * run. One test duplicates replay data by wrapping the provider through delegation and composes
 * ReplayPage on its own.
 */
package fr.brariro.soufflytv.ui

import android.app.AlarmManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Decoders
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.idleUntil
import fr.brariro.soufflytv.clickOn
import fr.brariro.soufflytv.launchScreens
import fr.brariro.soufflytv.shows
import fr.brariro.soufflytv.step
import fr.brariro.soufflytv.data.IptvProvider
import fr.brariro.soufflytv.model.Channel
import fr.brariro.soufflytv.model.Source
import fr.brariro.soufflytv.platform.formatClock
import java.time.Duration
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class GuideTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var state: AppState
    private lateinit var source: Source

    @Before
    fun browse() {
        Decoders.install()
        // With autoAdvance off, composition time moves only when it is stepped explicitly.
        compose.mainClock.autoAdvance = false
        state = launchScreens().first
        source = Source.Xtream("x", "Serveur", standIn.server.base, "demo", "s3cret")
        // The source is saved through AppState instead of the add-source screen.
        state.saveSource(source)
        idleUntil { state.sources.value.isNotEmpty() }
        state.navigate(Screen.Browse(source))
    }



    /**
     * Keeps the schedule entries of channel 201; the id element's toString keeps its surrounding
     * quotes, so they are trimmed before the comparison.
     */
    private fun sport() = standIn.server.schedule.filter { it.channel["id"].toString().trim('"') == "201" }

    @Test
    fun guideShowsTheCategoryProgrammes() {
        compose.clickOn("Guide TV")
        compose.clickOn("FR | Sport")
        val now = System.currentTimeMillis()
        // Picks the entry whose half-open range [start, stop) holds now; first throws if the
        // schedule has a gap at this moment.
        val onAir = sport().first { now in it.start until it.stop }
        // A guide cell shows start and stop in formatClock form joined by an en dash, and "Le
        // Journal" must not appear in the Sport category.
        idleUntil { compose.shows("${formatClock(onAir.start)} – ${formatClock(onAir.stop)}") && compose.shows(onAir.title) && !compose.shows("Le Journal") }
    }

    @Test
    fun reminderIsScheduledAndItsBannerOpensTheChannel() {
        compose.clickOn("Guide TV")
        compose.clickOn("FR | Sport")
        val now = System.currentTimeMillis()
        // The first programme that starts after now, so that a reminder can still be set for it.
        val next = sport().first { it.start > now }
        val cell = "${formatClock(next.start)} – ${formatClock(next.stop)}"
        idleUntil { compose.shows(cell) }
        // A long press needs the composition's clock to run through the press.
        compose.mainClock.autoAdvance = true
        compose.onNodeWithText(cell).performTouchInput { longClick() }
        compose.mainClock.autoAdvance = false
        // asked and set bracket the moment the reminder is created, which bounds where the
        // fallback alarm can fall.
        val asked = System.currentTimeMillis()
        compose.clickOn("Me rappeler à")
        idleUntil { state.reminders.reminders.size == 1 }
        val set = System.currentTimeMillis()
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        val at = alarms.nextScheduledAlarm!!.triggerAtTime
        // Two minutes before the start, or 5 s after it was set when that time has already passed.
        if (next.start - 2 * 60_000 > set + 5_000) assertEquals(next.start - 2 * 60_000, at)
        else assertTrue(at in asked + 5_000..set + 5_000)
        // With an hour's lead from the settings the reminder is due now: its banner offers the channel.
        state.settings.update { it.copy(reminderMinutes = 60) }
        // Sixteen seconds of looper time let the now-due reminder produce its banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        compose.clickOn("Regarder maintenant")
        // The banner's action opens the player on the reminded channel alone.
        idleUntil { (state.screen as? Screen.Player)?.channels?.single()?.name == "Sport Direct" }
    }

    @Test
    fun pastProgrammePlaysThroughItsReplayUrl() {
        compose.clickOn("Replay")
        val now = System.currentTimeMillis()
        val info = standIn.server.schedule.filter { it.channel["id"].toString().trim('"') == "101" }
        // The latest programme of channel 101 that has already ended.
        val past = info.last { it.stop <= now }
        compose.clickOn(past.title)
        // A request on the timeshift path for channel 101 shows that playback used the replay URL
        // rather than the live stream.
        idleUntil { compose.shows(past.title) && standIn.server.requests.any { it.startsWith("/timeshift/demo/s3cret/60/") && it.endsWith("/101.ts") } }
    }

    @Test
    fun replayListTakesAProgrammeGivenTwice() {
        // Guide data that repeats each programme (same start) must not make the list throw.
        state.navigate(Screen.Settings)
        val provider = state.provider(source)
        // Delegates every member to the real provider except replayProgrammes, which returns each
        // programme twice with the same start.
        val twice = object : IptvProvider by provider {
            override suspend fun replayProgrammes(channel: Channel) = provider.replayProgrammes(channel).let { it + it }
        }
        // A BrowserModel built by hand around the doubled provider, sharing the app's library,
        // settings and parental state.
        val model = BrowserModel(twice, MainScope(), source.id, state.library, state.settings, state.parental)
        // ReplayPage is composed in its own activity so that it reads this model and not the
        // app's.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { ReplayPage(state, source, model, Modifier, wide = false) }
        val past = standIn.server.schedule.last { it.channel["id"].toString().trim('"') == "101" && it.stop <= System.currentTimeMillis() }
        compose.clickOn("Info Une")
        // Seeing the title means the list rendered despite the duplicate entries.
        idleUntil { compose.shows(past.title) }
    }
}
