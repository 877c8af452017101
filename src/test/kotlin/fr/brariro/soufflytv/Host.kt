package fr.brariro.soufflytv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A loaded AppState shown by App in an activity, as MainActivity joins them. */
fun launchScreens(): Pair<AppState, ComponentActivity> {
    val state = AppState()
    while (!state.loaded) shadowOf(Looper.getMainLooper()).idle()
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent { App(state) }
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
