package fr.brariro.soufflytv.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Decoders
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.idleUntil
import fr.brariro.soufflytv.clickOn
import fr.brariro.soufflytv.launchScreens
import fr.brariro.soufflytv.shows
import fr.brariro.soufflytv.step
import fr.brariro.soufflytv.model.Section
import fr.brariro.soufflytv.model.Source
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class PlayerTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var state: AppState
    private lateinit var source: Source

    @Before
    fun start() {
        Decoders.install()
        compose.mainClock.autoAdvance = false
        state = launchScreens().first
        source = Source.Xtream("x", "Serveur", standIn.server.base, "demo", "s3cret")
    }

    /** The player's loops (position polling, clocks) never let Compose idle: its clock is stepped by hand. */
    private fun lastPlayed(): String? {
        compose.step()
        return state.library.recents.firstOrNull()?.channel?.name
    }
    /** An episode goes into the history with its series. */
    private fun played(name: String): Boolean {
        lastPlayed()
        return state.library.recents.any { it.channel.name == name }
    }
    private fun channels(section: Section) = runBlocking { state.provider(source).channels(section, null) }

    @Test
    fun moviePagePlaysAndOffersToResume() {
        val movies = channels(Section.MOVIES)
        val index = movies.indexOfFirst { it.name == "Course Poursuite" }
        state.openItem(source, movies, index)
        idleUntil { compose.shows("Jeanne Martin") && compose.shows("Un convoyeur traverse la France") }
        compose.clickOn("Lire")
        idleUntil { lastPlayed() == "Course Poursuite" }
        // The player learns the length from its twice-a-second polling.
        compose.mainClock.advanceTimeBy(1_000)
        // Back first hides the player's controls, then leaves; leaving saves where it was.
        state.back()
        state.back()
        idleUntil { lastPlayed(); state.screen is Screen.Movie && state.library.lastPlayed("x|${movies[index].id}") != null }
        state.library.setPosition("x|${movies[index].id}", 600_000)
        idleUntil { compose.shows("Continuer la lecture (10:00)") && compose.shows("Reprendre du début") }
    }

    @Test
    fun seriesPageListsSeasonsAndTheNextEpisodeFollows() {
        val series = channels(Section.SERIES).single()
        state.openItem(source, listOf(series), 0)
        idleUntil { compose.shows("Saison 1") && compose.shows("Saison 2") && compose.shows("La fête") }
        compose.clickOn("Saison 2")
        idleUntil { compose.shows("Le départ") }
        compose.clickOn("Saison 1")
        idleUntil { compose.shows("La fête") }
        compose.clickOn("La fête")
        idleUntil { played("La fête") }
        // At the end of an episode the next one starts after 5 s, here the first of season 2.
        idleUntil { played("Le retour") }
    }

    @Test
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    fun zappingPlaysTheNextLiveChannelAndBothAreInTheHistory() {
        val live = channels(Section.LIVE)
        state.navigate(Screen.Browse(source))
        state.play(source, live, 0)
        idleUntil { lastPlayed() == live[0].name }
        compose.mainClock.advanceTimeBy(500)
        compose.onRoot().performKeyInput { pressKey(Key.ChannelUp) }
        idleUntil { lastPlayed() == live[1].name }
        assertTrue(state.screen is Screen.Player)
        assertEquals(live[0].name, state.library.recents[1].channel.name)
        // Both channels are in the source's history page.
        state.back()
        state.back()
        idleUntil { compose.shows("Historique") }
        compose.clickOn("Historique")
        idleUntil { compose.shows("Ce que tu as regardé récemment") && compose.shows(live[0].name) && compose.shows(live[1].name) }
    }

    @Test
    fun aFailedLiveStreamIsAskedAgainThreeTimesThenOnRetry() {
        val live = channels(Section.LIVE)
        // The stand-in answers 404 for a stream id that its catalogue lacks.
        val broken = live[0].copy(stream = live[0].stream.replace("/101.", "/999."))
        fun asked() = standIn.server.requests.count { it.startsWith("/live/demo/s3cret/999.") }
        state.navigate(Screen.Browse(source))
        state.play(source, listOf(broken), 0)
        // ExoPlayer's own load retries make one attempt a few requests.
        idleUntil { compose.shows("Reconnexion… (1)") }
        val attempt = asked()
        // Three reconnections, 2 s, 4 s and 6 s apart, then the error stays.
        idleUntil { compose.shows("Réessayer") }
        assertEquals(4 * attempt, asked())
        compose.clickOn("Réessayer")
        idleUntil { compose.step(); asked() == 5 * attempt }
    }
}
