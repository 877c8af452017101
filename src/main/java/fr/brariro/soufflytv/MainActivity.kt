package fr.brariro.soufflytv

import android.app.PictureInPictureParams
import android.graphics.Color
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import fr.brariro.soufflytv.platform.AndroidApp
import fr.brariro.soufflytv.platform.ReminderPermission
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {

    private lateinit var state: AppState

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark, transparent status/navigation bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        super.onCreate(savedInstanceState)
        AndroidApp.setContext(applicationContext)
        // Held weakly so that anything keeping this reference does not keep a destroyed activity
        // alive.
        ReminderPermission.setActivity(WeakReference(this))
        state = AppState()
        // Picture-in-Picture is requested automatically when the user leaves the app
        // while on the player (see onUserLeaveHint).
        state.enterPictureInPicture = ::enterPip
        // Tracks both entering and leaving PiP, including when the user closes or expands the PiP
        // window.
        addOnPictureInPictureModeChangedListener { info ->
            state.inPictureInPicture = info.isInPictureInPictureMode
        }
        setContent {
            // Routes back presses through the in-app navigation; when disabled the
            // back press is left to the system.
            BackHandler(enabled = state.canGoBack) { state.back() }
            App(state)
        }
    }

    private fun enterPip() {
        // enterPictureInPictureMode throws when the device or activity does not support PiP, so
        // the failure is swallowed and the app simply goes to the background.
        runCatching {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder()
                    .setAspectRatio(Rational(16, 9))
                    .build(),
            )
        }
    }

    // Fired when the user navigates away (Home). Enters PiP only while playing and if the
    // auto-PiP setting is on; failures to enter PiP are ignored.
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (state.screen is Screen.Player && state.settings.value.autoPip && state.enterPictureInPicture != null) enterPip()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onDestroy also runs on configuration changes, so this state is closed and onCreate
        // builds a new AppState.
        state.close()
    }
}
