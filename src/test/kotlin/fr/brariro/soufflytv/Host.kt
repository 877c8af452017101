package fr.brariro.soufflytv

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

/**
 * With the composition's clock stepped by hand (the player's loops never let Compose idle): applies
 * the writes of event handlers, then runs 100 ms of frames and effects.
 */
fun ComposeTestRule.step() {
    Snapshot.sendApplyNotifications()
    mainClock.advanceTimeBy(100)
}

/** After a step, whether some node's text contains [text]. */
fun ComposeTestRule.shows(text: String): Boolean {
    step()
    return onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
}

/** Waits for [text], brings it into view when it lies in a scrolling list, and clicks it. */
fun ComposeTestRule.clickOn(text: String) {
    idleUntil { shows(text) }
    val node = onAllNodes(hasText(text, substring = true)).onFirst()
    runCatching { node.performScrollTo() }
    node.performClick()
    step()
}
