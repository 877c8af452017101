package fr.brariro.soufflytv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import fr.brariro.soufflytv.ui.AddSourceScreen
import fr.brariro.soufflytv.ui.BrowserScreen
import fr.brariro.soufflytv.ui.DialogLayer
import fr.brariro.soufflytv.ui.LocalDialogHost
import fr.brariro.soufflytv.ui.ManageCategoriesScreen
import fr.brariro.soufflytv.ui.ParentalPromptHost
import fr.brariro.soufflytv.ui.SettingsScreen
import fr.brariro.soufflytv.ui.SourcesScreen
import fr.brariro.soufflytv.ui.theme.SoufflyTheme
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A loaded AppState shown in an activity, with the screens that are in the build. */
fun launchScreens(): Pair<AppState, ComponentActivity> {
    val state = AppState()
    while (!state.loaded) shadowOf(Looper.getMainLooper()).idle()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent {
        SoufflyTheme {
            CompositionLocalProvider(LocalDialogHost provides state.dialogs) {
                when (val s = state.screen) {
                    Screen.Sources -> SourcesScreen(state)
                    is Screen.AddSource -> AddSourceScreen(state, s.editing)
                    Screen.Settings -> SettingsScreen(state)
                    is Screen.ManageCategories -> ManageCategoriesScreen(state, s.source, s.section)
                    is Screen.Browse -> BrowserScreen(state, s.source)
                    else -> {}
                }
                ParentalPromptHost(state)
                DialogLayer(state.dialogs)
            }
        }
    }
    return state to activity
}

/** Runs the main looper (the app's coroutines, Compose) until [condition] holds, 10 s at most. */
fun idleUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
        Thread.sleep(5)
    }
}
