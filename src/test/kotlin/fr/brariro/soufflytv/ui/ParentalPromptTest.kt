/*
 * Walks one AppState through each place where the parental PIN prompt stands in the way: opening
 * settings, adding an account, opening an adult category and deleting an account. The source is
 * saved before AppState is built, and the main looper is spun until loaded is true. Each step
 * calls lockNow, attempts the action, checks that ParentalPromptHost shows its prompt and that
 * nothing changed yet, then types the code and checks that the action went through. Only
 * SourcesScreen and the prompt host are composed, so the prompt's field is the single text-input
 * node the test looks up.
 */
package fr.brariro.soufflytv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.StandInRule
import fr.brariro.soufflytv.data.SourceRepository
import fr.brariro.soufflytv.idleUntil
import fr.brariro.soufflytv.model.Source
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentalPromptTest {
    @get:Rule val standIn = StandInRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun pinPromptGuardsTheSettingsTheAccountsTheirDeletionAndAdultCategories() {
        val source = Source.Xtream("x", "Serveur", standIn.server.base, "demo", "s3cret")
        // Written to storage before AppState exists, so that its load finds the source.
        runBlocking { SourceRepository().save(source) }
        val state = AppState()
        // Runs queued main-thread work until AppState reports that its first load is done.
        while (!state.loaded) shadowOf(Looper.getMainLooper()).idle()
        // Sets the code to 1234; lockNow then makes the next guarded action ask for it.
        state.parental.setPin("1234")
        state.parental.lockNow()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { SourcesScreen(state); ParentalPromptHost(state) }
        state.navigate(Screen.Settings)
        compose.onNodeWithText("Ouvrir les réglages").assertIsDisplayed()
        // No button is pressed: typing the code alone triggers the check, and a wrong one leaves
        // the screen on Sources.
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Code incorrect").assertIsDisplayed()
        assertEquals(Screen.Sources, state.screen)
        // Typing again without clearing the field relies on the prompt having emptied it after the
        // wrong try.
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.waitForIdle()
        assertEquals(Screen.Settings, state.screen)
        // After success the prompt is gone.
        compose.onNodeWithText("Code parental").assertDoesNotExist()
        // Once locked again, adding an account asks for the code too.
        state.parental.lockNow()
        state.navigate(Screen.AddSource())
        compose.onNodeWithText("Ajouter ou modifier un compte").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.waitForIdle()
        // Screen.AddSource() compares equal to the screen navigated to, so the navigation
        // completed once the code was given.
        assertEquals(Screen.AddSource(), state.screen)
        // And so does opening an adult category of a source.
        state.parental.lockNow()
        val model = state.browser(source)
        model.start()
        // start loads categories from the server, and the loop waits for the adult one to arrive.
        idleUntil { model.categories.any { it.name == "Adultes XXX" } }
        val adult = model.categories.first { it.name == "Adultes XXX" }
        model.select(adult)
        compose.onNodeWithText("Ouvrir « Adultes XXX »").assertIsDisplayed()
        // While the prompt is open, the selection has not moved to the adult category.
        assertNotEquals(adult, model.selected)
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.waitForIdle()
        assertEquals(adult, model.selected)
        // Deleting an account too: a wrong code shows no confirmation, the right one opens it.
        state.parental.lockNow()
        compose.onNodeWithContentDescription("Supprimer").performClick()
        // The delete tap first shows the prompt titled for the account; the confirmation question
        // with its trailing "?" stays hidden after a wrong code.
        compose.onNodeWithText("Supprimer « Serveur »").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Code incorrect").assertIsDisplayed()
        compose.onNodeWithText("Supprimer « Serveur » ?").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        // This click hits the confirmation dialog's button; the deletion then completes
        // asynchronously.
        compose.onNodeWithText("Supprimer").performClick()
        idleUntil { state.sources.value.isEmpty() }
    }
}
