/*
 * Schedules and cancels reminder alarms. Each Reminder maps to one broadcast PendingIntent whose
 * request code is its key's hash. The same number serves as the notification id, so cancelling
 * removes both the pending alarm and a notification already shown. On API 33+ scheduling first
 * asks for notification permission through the activity held by ReminderPermission. It then sets
 * the alarm whatever the answer.
 */
package fr.brariro.soufflytv.platform

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import fr.brariro.soufflytv.data.Reminder

private const val CHANNEL_ID = "rappels"

/**
 * ReminderReceiver reads the extras back using these same literal keys.
 */
private const val EXTRA_TITLE = "titre"

private const val EXTRA_TEXT = "texte"

private const val EXTRA_ID = "id"

/**
 * Equal keys give equal codes, so scheduling a reminder again replaces its alarm rather than
 * adding a second one.
 */
private fun Reminder.requestCode(): Int = key.hashCode()

/**
 * PendingIntent matching ignores extras, so FLAG_UPDATE_CURRENT overwrites them for the same
 * request code.
 */
private fun Reminder.alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
    context,
    requestCode(),
    Intent(context, ReminderReceiver::class.java).apply {
        putExtra(EXTRA_TITLE, "Ça commence : $title")
        putExtra(EXTRA_TEXT, "Sur $channelName à ${start.formatClock()}")
        putExtra(EXTRA_ID, requestCode())
    },
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)

fun scheduleReminderNotification(reminder: Reminder, leadMs: Long) {
    val context = AndroidApp.context
    // API 33+ : la notification exige l'autorisation runtime, demandée ici sur l'activité
    // active (le réveil lui-même s'exécute sans afficher tant qu'elle n'est pas accordée).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // The request is not awaited, and if no activity is bound nothing is asked.
        ReminderPermission.activity?.get()?.let { activity ->
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                42,
            )
        }
    }
    // For example, a start of 20:00 with a 10-minute lead gives 19:50. If that time has already
    // passed, the alarm fires 5 seconds from now.
    val manager = context.getSystemService(AlarmManager::class.java) ?: return
    // Alarme inexacte autorisée en veille, au plus tôt dans 5 secondes.
    manager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        (reminder.start - leadMs).coerceAtLeast(System.currentTimeMillis() + 5_000),
        reminder.alarmIntent(context),
    )
}

fun cancelReminderNotification(reminder: Reminder) {
    val context = AndroidApp.context
    // Cancelling works because alarmIntent rebuilds a matching PendingIntent with the same request
    // code and receiver.
    context.getSystemService(AlarmManager::class.java)?.cancel(reminder.alarmIntent(context))
    // This removes the notification if it is already shown, using the id passed as EXTRA_ID.
    NotificationManagerCompat.from(context).cancel(reminder.requestCode())
}
