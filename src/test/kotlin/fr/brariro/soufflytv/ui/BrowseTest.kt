/*
 * Drives the browse screens of the full app on a 1280x720 landscape configuration against the
 * StandInRule Xtream server. browse() adds a source with the add-source screen's save button,
 * waits until AppState.sources holds it and opens Screen.Browse on it; every test starts from
 * there. The tests then click through categories, favourites, search and the home rows. They wait
 * on the semantics tree with idleUntil rather than on fixed delays.
 */
package fr.brariro.soufflytv.ui

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.idleUntil
import fr.brariro.soufflytv.launchScreens
import fr.brariro.soufflytv.model.Source
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class BrowseTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * True when at least one node's text matches, exactly or as a substring; unlike onNodeWithText
     * it never throws, so it can be polled.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun browse(): AppState {
        // Only the AppState from what launchScreens returns is kept.
        val (state) = launchScreens()
        val source = Source.Xtream("x", "Serveur", standIn.server.base, "demo", "s3cret")
        state.navigate(Screen.AddSource(source))
        compose.onNodeWithText("Enregistrer").performClick()
        // Saving is asynchronous, so Browse is opened only once the source is stored.
        idleUntil { state.sources.value.isNotEmpty() }
        state.navigate(Screen.Browse(source))
        return state
    }

    @Test
    fun categoriesChannelsWithTheProgrammeOnNowAndFavourites() {
        val state = browse()
        compose.onNodeWithText("TV en direct").performClick()
        idleUntil { shown("FR | Infos") }
        // With hideAdult still off, the adult category is listed.
        assertEquals(true, shown("Adultes XXX"))
        compose.onNodeWithText("FR | Infos").performClick()
        val now = standIn.onAir("101").title
        // The programme title comes from the rule's schedule for channel 101 at the current time
        // and appears after a middle dot on the channel's row.
        idleUntil { shown("Info Une HD") && shown(" · $now", substring = true) }
        // A long press toggles the favourite, so the Favoris view then holds Info Une HD and not
        // Actu Deux.
        compose.onNodeWithText("Info Une HD").performTouchInput { longClick() }
        compose.onNodeWithText("Favoris").performClick()
        idleUntil { shown("Info Une HD") && !shown("Actu Deux") }
        // The setting hides the adult category from the rail.
        state.settings.update { it.copy(hideAdult = true) }
        idleUntil { !shown("Adultes XXX") }
    }

    @Test
    fun searchFindsItemsInTwoSections() {
        browse()
        compose.onNodeWithText("Recherche").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("ou")
        // The search waits for the typing to pause (450 ms of the composition's clock).
        compose.mainClock.advanceTimeBy(500)
        // Both titles contain "ou" and belong to different sections.
        idleUntil { shown("Course Poursuite") && shown("Nuit Rouge") }
    }

    @Test
    fun homeRowsListTheNewestAndTopRatedMovies() {
        val state = browse()
        idleUntil { shown("FILMS RÉCENTS") && shown("FILMS LES MIEUX NOTÉS") }
        // This is the browser model of the single saved source, the one the home rows read from.
        val model = state.browser(state.sources.value.single())
        // The same three movies appear in both rows: newest first here, and highest rated first
        // below, which gives the reverse order.
        assertEquals(listOf("Le Dernier Train", "Course Poursuite", "Vacances Ratées"), model.homeNewMovies.map { it.name })
        assertEquals(listOf("Vacances Ratées", "Course Poursuite", "Le Dernier Train"), model.homeTopMovies.map { it.name })
    }
}
