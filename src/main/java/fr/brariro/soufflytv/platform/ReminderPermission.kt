package fr.brariro.soufflytv.platform

import android.app.Activity
import java.lang.ref.WeakReference

// Pont vers l'activité courante (demande de permission notifications, API 33+).
// Stocké en WeakReference : jamais de fuite d'activité détruite.
object ReminderPermission {
    /**
     * If this is null or the activity was collected, no permission request is made.
     */
    var activity: WeakReference<Activity>? = null

    @JvmName("bindActivity")
    fun setActivity(activity: WeakReference<Activity>) { this.activity = activity }
}
