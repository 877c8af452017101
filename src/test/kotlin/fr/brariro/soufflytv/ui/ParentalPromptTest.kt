package fr.brariro.soufflytv.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.Screen
import fr.brariro.soufflytv.platform.AndroidApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentalPromptTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun pinPromptGuardsTheSettings() {
        AndroidApp.setContext(RuntimeEnvironment.getApplication())
        val state = AppState()
        while (!state.loaded) shadowOf(Looper.getMainLooper()).idle()
        state.parental.setPin("1234")
        state.parental.lockNow()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { ParentalPromptHost(state) }
        state.navigate(Screen.Settings)
        compose.onNodeWithText("Ouvrir les réglages").assertIsDisplayed()
        compose.onNode(hasSetTextAction()).performTextInput("0000")
        compose.onNodeWithText("Code incorrect").assertIsDisplayed()
        assertEquals(Screen.Sources, state.screen)
        compose.onNode(hasSetTextAction()).performTextInput("1234")
        compose.waitForIdle()
        assertEquals(Screen.Settings, state.screen)
        compose.onNodeWithText("Code parental").assertDoesNotExist()
    }
}
