/*
 * Reports and opens the system settings that decide whether reminders reach the user: app
 * notifications, the Do Not Disturb filter, per-channel DND bypass and the full-screen alarm
 * permission. A small private preferences file records whether permission was requested and how
 * many nudges were shown and when. shouldNudge reads that state and nudged updates it, so callers
 * are expected to call nudged each time they actually show a nudge. nudgeAllowed takes plain
 * values, so the limit rule does not depend on stored state.
 */
package ru.tordevik.app.reminder

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

object NotificationAccess {

    private const val PREFS = "notification_access"
    private const val NUDGE_LIMIT = 3
    /**
     * Three days: 259,200,000 ms.
     */
    private const val NUDGE_GAP_MS = 3 * 24 * 60 * 60 * 1000L

    fun enabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun settingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    fun quietMode(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Any filter other than ALL, such as priority-only, alarms-only or none, counts as quiet
        // mode.
        return manager.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL
    }

    fun channelBypassesQuiet(context: Context, channelId: String): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        // An unknown channel id yields false.
        return manager.getNotificationChannel(channelId)?.canBypassDnd() == true
    }

    fun channelSettingsIntent(context: Context, channelId: String): Intent =
        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .putExtra(Settings.EXTRA_CHANNEL_ID, channelId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Below Android 14 full-screen intents need no user grant, so this is true there.
     */
    fun alarmScreenAllowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()

    fun alarmScreenSettingsIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * Only one step is taken per call: enabling notifications comes first, and the full-screen
     * settings screen is opened only once notifications are on; a failure to start that activity
     * is swallowed.
     */
    fun ensureAlarmAccess(context: Context, enableNotifications: () -> Unit) {
        when {
            !enabled(context) -> enableNotifications()
            !alarmScreenAllowed(context) -> runCatching { context.startActivity(alarmScreenSettingsIntent(context)) }
        }
    }

    fun requested(context: Context): Boolean =
        prefs(context).getBoolean("requested", false)

    fun markRequested(context: Context) {
        prefs(context).edit().putBoolean("requested", true).apply()
    }

    fun shouldNudge(context: Context, now: Long = System.currentTimeMillis()): Boolean {
        // No nudging once notifications are already enabled.
        if (enabled(context)) return false
        val p = prefs(context)
        // With nothing stored, lastAt is 0 and count is 0, so the first nudge passes for any
        // current clock value.
        return nudgeAllowed(p.getLong("nudge_at", 0L), p.getInt("nudges", 0), now)
    }

    fun nudged(context: Context, now: Long = System.currentTimeMillis()) {
        val p = prefs(context)
        p.edit()
            .putLong("nudge_at", now)
            .putInt("nudges", p.getInt("nudges", 0) + 1)
            .apply()
    }

    /**
     * Example: count 2 and last nudge four days ago gives true; count 3 gives false whatever the
     * time.
     */
    fun nudgeAllowed(lastAt: Long, count: Int, now: Long): Boolean =
        count < NUDGE_LIMIT && now - lastAt >= NUDGE_GAP_MS

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
