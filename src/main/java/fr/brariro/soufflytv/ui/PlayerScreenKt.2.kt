package fr.brariro.soufflytv.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.plus
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import fr.brariro.soufflytv.AppState
import fr.brariro.soufflytv.player.PlayerController
import fr.brariro.soufflytv.player.PlayerStatus

// Overlay shown while the player controls are visible: the top and bottom bars sit on dark
// gradients inside the safe drawing insets, and the centre seek/pause controls appear only
// during playback when the remote is not driving navigation.
@Composable
private fun AnimatedVisibilityScope.PlayerOverlay(
    topBar: @Composable (Modifier) -> Unit,
    bottomBar: @Composable (Modifier) -> Unit,
    centerControlsSuppressed: Boolean,
    controller: PlayerController,
    status: MutableState<PlayerStatus>,
    seekFeedback: MutableState<String>,
    activityTick: MutableIntState,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        topBar(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.85f), Color.Transparent)))
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
        )
        bottomBar(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)),
        )
        // The centre controls are hidden when paused or suppressed, and whenever remote navigation
        // is active.
        if (!centerControlsSuppressed && status.value == PlayerStatus.Playing && !remoteNavigation()) {
            // Seeking backwards when the flag is true, forwards otherwise, by 10 seconds.
            val onSeek = remember(controller) {
                { backwards: Boolean ->
                    controller.seekBy(if (backwards) -10000L else 10000L)
                    seekFeedback.value = if (backwards) "\u2212 10 s" else "+ 10 s"
                    // The tick is incremented rather than set, so repeated seeks still produce a
                    // new value that keeps the controls visible.
                    activityTick.intValue = activityTick.intValue + 1
                }
            }
            val onTogglePause = remember(controller) {
                {
                    controller.togglePause()
                    activityTick.intValue = activityTick.intValue + 1
                }
            }
            CenterControls(controller, Modifier.align(Alignment.Center), onSeek, onTogglePause)
        }
    }
}

// Binds the surface gestures to the player: any activity bumps the tick that keeps the controls
// visible, and a double click toggles fullscreen when the app provides it.
private fun DisposableEffectScope.bindSurfaceCallbacks(
    controller: PlayerController,
    activityTick: MutableIntState,
    appState: AppState,
): DisposableEffectResult {
    controller.onSurfaceActivity = {
        activityTick.intValue = activityTick.intValue + 1
    }
    controller.onSurfaceDoubleClick = {
        appState.toggleFullscreen?.invoke()
    }
    // Clearing both callbacks on dispose stops the controller from calling into this composition's
    // tick and app state after it leaves.
    return onDispose {
        controller.onSurfaceActivity = null
        controller.onSurfaceDoubleClick = null
    }
}
