/*
 * Turns an alarm set in Reminders.kt into a local notification. It returns silently when
 * notification permission is missing on API 33+. Otherwise it creates the "rappels" channel if
 * needed and builds a tap action that reopens the app's launch activity. It then posts the
 * notification under the id carried in the intent. The title and text come from the intent extras,
 * with fallbacks when they are absent.
 */
package fr.brariro.soufflytv.platform

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

// Réveil du rappel : affiche la notification locale. Vérifie la permission lui-même
// (POST_NOTIFICATIONS, API 33+).
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without permission the reminder is dropped rather than deferred, and nothing here
        // schedules it again.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Created only on first use. The ID and the extra keys must match CHANNEL_ID and EXTRA_*
        // in Reminders.kt.
        if (manager.getNotificationChannel("rappels") == null) {
            manager.createNotificationChannel(
                NotificationChannel("rappels", "Rappels du guide TV", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Émissions pour lesquelles un rappel a été posé dans le guide TV" },
            )
        }
        // This is null when the package has no launch intent, and the notification then has no tap
        // action. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
        // context.
        val contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let { launch ->
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 0 means every reminder shares this one PendingIntent, and each call
            // refreshes it.
            android.app.PendingIntent.getActivity(
                context,
                0,
                launch,
                android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
            )
        }
        // setAutoCancel removes the notification once the user taps it.
        val notification = androidx.core.app.NotificationCompat.Builder(context, "rappels")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(intent.getStringExtra("titre") ?: "Rappel SoufflyTV")
            .setContentText(intent.getStringExtra("texte") ?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .apply { contentIntent?.let { setContentIntent(it) } }
            .build()
        // Without the "id" extra the id is 1. Posting again under an existing id replaces that
        // notification. Any exception from notify is swallowed.
        runCatching { NotificationManagerCompat.from(context).notify(intent.getIntExtra("id", 1), notification) }
    }
}
