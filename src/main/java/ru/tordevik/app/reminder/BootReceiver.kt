/*
 * After boot, reschedules every note's reminder and the daily nudges. Settings and NotesStore are
 * initialised first, so the notes are loaded before ReminderScheduler.sync runs on each one.
 */
package ru.tordevik.app.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings

/**
 * Расписания слетают при перезагрузке — перепланируем напоминания всех заметок
 * и ежедневные напоминания.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        Settings.init(context.applicationContext)
        NotesStore.init(context.applicationContext)
        for (note in NotesStore.notes) ReminderScheduler.sync(context.applicationContext, note)
        DailyNudges.schedule(context.applicationContext)
    }
}
