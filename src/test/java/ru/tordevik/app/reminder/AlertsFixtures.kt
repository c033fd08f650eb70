package ru.tordevik.app.reminder

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.data.reloadNotesStore

/** Shared set-up of the reminder, widget and gesture tests: fresh stores per Robolectric app. */
internal object AlertsFixtures {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** NotesStore and Settings are singletons that keep the first test's context: start them anew. */
    fun freshStores() {
        reloadNotesStore(app)
        unloadSettings()
        Settings.init(app)
    }

    /** As in a new process: Settings not loaded yet, so its setters change only memory. */
    fun unloadSettings() =
        listOf("prefs", "appContext").forEach { Settings::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }

    fun note(id: Long, vararg items: NoteItem, createdAt: Long = System.currentTimeMillis()): Note =
        NotesStore.add(Note(id = id, title = "Заметка $id", body = "", createdAt = createdAt, items = items.toList()))

    fun item(id: String, text: String, dueAt: Long?, kind: NoteCategory = NoteCategory.TASK, allDay: Boolean = false) =
        NoteItem(id = id, kind = kind, text = text, dueAt = dueAt, allDay = allDay)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    val alarms: ShadowAlarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Pending alarms whose PendingIntent targets [receiver]. */
    fun alarmsFor(receiver: Class<*>) =
        alarms.scheduledAlarms.filter { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

    val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
}
