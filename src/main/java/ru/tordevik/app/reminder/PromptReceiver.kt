/*
 * Handles the scheduled broadcast that invites the user to write something down. Each delivery
 * makes sure the notification channel exists, posts a notification that opens MainActivity with
 * prompt extras, logs the send to analytics and asks PromptScheduler for the next one, so every
 * prompt chains to the following one.
 */
package ru.tordevik.app.reminder

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import kotlin.random.Random
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.Settings

class PromptReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Receivers may run in a fresh process, so Settings is initialized with the application
        // context before anything downstream can read it.
        Settings.init(context.applicationContext)
        ensureChannel(context)

        // A random nonzero id ties the analytics event to the tap that opens the app through the
        // same extras.
        val fire = Random.nextInt(1, Int.MAX_VALUE)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer prompt
        // overwrites the extras of an older unopened one.
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_PROMPT, true)
                .putExtra("nudge", "prompt")
                .putExtra("fire", fire),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notif_logo)
            .setContentTitle("Что у тебя на уме?")
            .setContentText("Запиши мысль, задачу или событие — займёт секунду")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(open)
            .build()

        // Fixed id 778, so a new prompt replaces an earlier one still in the shade.
        context.getSystemService(NotificationManager::class.java).notify(778, notification)
        Analytics.track("nudge_sent", "kind" to "prompt", "fire" to fire)

        // Rescheduling happens after posting, keeping the chain going on every delivery.
        PromptScheduler.scheduleNext(context)
    }

    private fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel is created only when absent.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Повод записать мысль",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Случайное за день напоминание что-нибудь записать"
            },
        )
    }

    companion object {
        const val CHANNEL_ID = "prompt"
        const val EXTRA_PROMPT = "openPrompt"
    }
}
