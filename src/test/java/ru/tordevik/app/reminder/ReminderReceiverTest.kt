/*
 * Tests the reminder pipeline under Robolectric. Notes are saved through AlertsFixtures, and
 * ReminderScheduler.sync turns their due items into AlarmManager alarms aimed at ReminderReceiver.
 * The tests then fire those alarms' PendingIntents, or send the receiver's intents directly.
 * Afterwards they inspect the posted notifications, the stored item and the alarms that remain.
 * Each test starts from AlertsFixtures.freshStores(). The fireDue, tap and ring helpers drain the
 * main looper with idle, so the receiver's work is finished before anything is asserted.
 */
package ru.tordevik.app.reminder

import android.app.Notification
import android.content.Intent
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSettings
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.AlertsFixtures.alarmsFor
import ru.tordevik.app.reminder.AlertsFixtures.app
import ru.tordevik.app.reminder.AlertsFixtures.idle
import ru.tordevik.app.reminder.AlertsFixtures.item
import ru.tordevik.app.reminder.AlertsFixtures.note
import ru.tordevik.app.reminder.AlertsFixtures.notifications

@RunWith(RobolectricTestRunner::class)
class ReminderReceiverTest {
    /**
     * One hour in milliseconds. Due times, snoozes and window bounds below are offsets from
     * System.currentTimeMillis() in these units; for example, 3 * hour is 10 800 000 ms.
     */
    private val hour = 3_600_000L
    /**
     * Set by fireDue from the alarm's saved intent. The dismiss and tomorrow test copies it with
     * other actions, so fireDue must run before that, or reading the field throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fired: Intent

    @Before
    fun setUp() = AlertsFixtures.freshStores()

    /** Schedules the note, fires its only alarm and returns the posted notification. */
    private fun fireDue(kind: NoteCategory = NoteCategory.TASK, dueIn: Long = 3 * hour): Notification {
        // Note id 42 and item id i1 are what the stored getter and the extra checks look up. dueIn
        // defaults to three hours, so the alarm lies in the future.
        val n = note(42, item("i1", "Позвонить маме", System.currentTimeMillis() + dueIn, kind))
        ReminderScheduler.sync(app, n)
        // minBy takes the earliest ReminderReceiver alarm, so if sync registered several for the
        // item, the first to ring is the one fired.
        val alarm = alarmsFor(ReminderReceiver::class.java).minBy { it.triggerAtTime }
        // The intent is captured before sending, so a later test can rebuild the same extras under
        // other actions.
        fired = shadowOf(alarm.operation).savedIntent
        alarm.operation!!.send()
        // idle lets the broadcast be handled before single() is taken; single() fails if no
        // notification or more than one was posted.
        idle()
        return notifications.single()
    }

    private fun tap(n: Notification, title: String) {
        // Actions are matched by visible title, so a renamed label fails here with
        // NoSuchElementException rather than at an assertion.
        n.actions.single { it.title == title }.actionIntent.send()
        idle()
    }

    /**
     * Reads note 42 from NotesStore on every access, so it shows what the receiver wrote. single()
     * requires exactly one item.
     */
    private val stored get() = NotesStore.get(42)!!.items.single()

    @Test
    fun dueItemSchedulesItsAlarmAtTheDueTime() {
        val due = System.currentTimeMillis() + 3 * hour
        ReminderScheduler.sync(app, note(42, item("i1", "Позвонить маме", due)))
        val alarm = alarmsFor(ReminderReceiver::class.java).single()
        // The alarm triggers exactly at the due time, with no lead.
        assertEquals(due, alarm.triggerAtTime)
        val fired = shadowOf(alarm.operation).savedIntent
        // The saved intent names the reminder through the id and item extras; 0 is only the
        // fallback when id is missing.
        assertEquals(42L, fired.getLongExtra("id", 0))
        assertEquals("i1", fired.getStringExtra("item"))
    }

    @Test
    fun firingPostsTheReminderWithItsActions() {
        val n = fireDue()
        assertEquals("Позвонить маме", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(ReminderReceiver.CHANNEL_ID, n.channelId)
        // A task reminder offers exactly these two actions in this order; the event and alarm
        // variants below use other labels.
        assertEquals(listOf("Отложить 1 ч", "Выполнено"), n.actions.map { it.title.toString() })
    }

    @Test
    fun doneMarksTheItemAndClearsTheNotification() {
        tap(fireDue(), "Выполнено")
        assertTrue(stored.done)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun snoozeMovesATaskAnHourFromNow() {
        // before is read ahead of the tap and the upper bound after it, so the check holds however
        // long the test runs. If the tap falls between t0 and t1, dueAt must lie in [t0 + 3 600
        // 000, t1 + 3 600 000].
        val before = System.currentTimeMillis()
        tap(fireDue(), "Отложить 1 ч")
        val due = stored.dueAt!!
        assertTrue(due >= before + hour && due <= System.currentTimeMillis() + hour)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun snoozeRingsAnEventAgainInTenMinutesWithoutMovingIt() {
        // For an EVENT the notification offers a ten-minute repeat instead of a one-hour snooze,
        // and the stored due time stays where it was.
        val n = fireDue(NoteCategory.EVENT)
        val due = stored.dueAt
        val before = System.currentTimeMillis()
        tap(n, "Через 10 мин")
        assertEquals(due, stored.dueAt)
        // The original three-hour alarm may still be registered, so the repeat is the one alarm
        // earlier than an hour from now. single fails if none or several match.
        val again = alarmsFor(ReminderReceiver::class.java).map { it.triggerAtTime }
            .single { it < System.currentTimeMillis() + hour }
        // 600 000 ms is ten minutes, checked against the same before/after window as the task
        // snooze.
        assertTrue(again >= before + 600_000L && again <= System.currentTimeMillis() + 600_000L)
    }

    @Test
    fun dismissOnlyClearsAndTomorrowKeepsTheClockTime() {
        fireDue()
        val due = stored.dueAt!!
        // Intent(Intent) copies the component and extras; only the action changes. The receiver
        // therefore sees the same note and item that the fired alarm carried.
        app.sendBroadcast(Intent(fired).setAction(ReminderReceiver.ACTION_DISMISS))
        idle()
        assertTrue(notifications.isEmpty())
        assertEquals(due, stored.dueAt)
        assertFalse(stored.done)

        app.sendBroadcast(Intent(fired).setAction(ReminderReceiver.ACTION_TOMORROW))
        idle()
        val zone = ZoneId.systemDefault()
        val moved = Instant.ofEpochMilli(stored.dueAt!!).atZone(zone)
        // Compared in the system zone: the date moves to tomorrow while the wall-clock time stays.
        // For example, a due time of 14:30 today becomes 14:30 on tomorrow's date.
        assertEquals(LocalDate.now(zone).plusDays(1), moved.toLocalDate())
        assertEquals(Instant.ofEpochMilli(due).atZone(zone).toLocalTime(), moved.toLocalTime())
    }

    @Test
    fun alarmModeRingsFullScreenAndOpensTheAlarmScreen() {
        // Grants draw-over-apps in the shadow settings before the alarm broadcast is sent.
        ShadowSettings.setCanDrawOverlays(true)
        val n = note(42, item("i1", "Позвонить маме", System.currentTimeMillis() + hour))
        // Sent straight to the receiver without the scheduler; the alarm extra set to true selects
        // the alarm presentation checked below.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).putExtra("id", n.id).putExtra("item", "i1")
            .putExtra("title", "Позвонить маме").putExtra("category", "TASK").putExtra("alarm", true))
        idle()
        val posted = notifications.single()
        assertEquals(ReminderReceiver.ALARM_CHANNEL_ID, posted.channelId)
        assertNotNull(posted.fullScreenIntent)
        // FLAG_INSISTENT is a bit inside flags, so it is tested with a mask. It makes the
        // notification sound repeat until the user responds.
        assertTrue(posted.flags and Notification.FLAG_INSISTENT != 0)
        assertEquals(listOf("Сделано", "Через 10 мин", "Выключить"), posted.actions.map { it.title.toString() })
        // nextStartedActivity pops the first activity start Robolectric recorded. It must be
        // AlarmActivity, carrying the note id.
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, screen.component?.className)
        assertEquals(42L, screen.getLongExtra("id", 0))
    }

    /** Fires an alarm for [id] at once, as the scheduler's intent does, and returns its notification. */
    private fun ring(id: Long, label: String? = null, alarm: Boolean = true): Notification {
        // Item i1, the title and the EVENT category are fixed; only id, alarm and label vary
        // between callers.
        app.sendBroadcast(Intent(app, ReminderReceiver::class.java).putExtra("id", id).putExtra("item", "i1")
            .putExtra("title", "Созвон").putExtra("category", "EVENT").putExtra("alarm", alarm).putExtra("label", label))
        idle()
        // Finds the notification by its text: the label when one is given, otherwise Событие. This
        // lets several notifications for one note be told apart.
        return notifications.single { it.extras.getString(Notification.EXTRA_TEXT) == (label ?: "Событие") }
    }

    /**
     * Pending alarms whose saved intent carries the ALARM_TIMEOUT action. The snooze repeat has a
     * null action, which is how the snooze test tells the two apart.
     */
    private val timeouts get() = alarmsFor(ReminderReceiver::class.java).filter { shadowOf(it.operation).savedIntent.action == "ru.tordevik.app.ALARM_TIMEOUT" }

    @Test
    fun alarmActionsSnoozeEvenWithoutANoteAndDropTheirTimeout() {
        val before = System.currentTimeMillis()
        // Id 0 matches no stored note, so the snooze must work from the intent's extras alone.
        tap(ring(0), "Через 10 мин")
        val again = alarmsFor(ReminderReceiver::class.java).single { shadowOf(it.operation).savedIntent.action == null }
        assertTrue(again.triggerAtTime >= before + 600_000L && again.triggerAtTime <= System.currentTimeMillis() + 600_000L)
        // Handled early, the alarm drops its ten-minute timeout, which would silence a later alarm.
        assertTrue(timeouts.isEmpty())
    }

    @Test
    fun aTapClearsTheNotificationItCameFrom() {
        note(42, item("i1", "Созвон", System.currentTimeMillis() + hour, NoteCategory.EVENT))
        // Two plain notifications for the same note differ only by label. Tapping the older one
        // must remove it and keep the newer one, so the removal follows the notification the
        // action came from, not just the note id.
        val older = ring(42, "Через час", alarm = false)
        ring(42, "Через 10 мин", alarm = false)
        tap(older, "Через 10 мин")
        assertEquals(listOf("Через 10 мин"), notifications.map { it.extras.getString(Notification.EXTRA_TEXT) })
    }

    @Test
    fun aLateSignalRingsAsAnAlarmOnlyWhenItIsTheAlarmSignal() {
        // Alarm mode for events is switched on, yet the late signal checked below is still sent
        // without the alarm flag.
        Settings.saveAlarmEvents(true)
        // Five minutes' warning: both the warning and the start have just passed; the warning is the alarm.
        val start = System.currentTimeMillis() - 60_000L
        ReminderScheduler.sync(app, note(42, item("i1", "Созвон", start, NoteCategory.EVENT).copy(remindBeforeMin = 5)))
        idle()
        // Of the two passed signals, exactly one is broadcast at once: the start, with dueAt equal
        // to start and alarm false.
        val late = shadowOf(app).broadcastIntents.single { it.component?.className == ReminderReceiver::class.java.name }
        assertEquals(start, late.getLongExtra("dueAt", 0))
        assertFalse(late.getBooleanExtra("alarm", true))
    }

    @Test
    fun aFiredSignalIsNotFiredTwice() {
        // Due five minutes ago: inside the late window, so sync plays it at once — but only once.
        val n = note(42, item("i1", "Позвонить маме", System.currentTimeMillis() - 5 * 60_000L))
        ReminderScheduler.sync(app, n)
        idle()
        // A second sync of the same note sends nothing new for the signal that already fired.
        ReminderScheduler.sync(app, n)
        idle()
        val sent = shadowOf(app).broadcastIntents.filter { it.component?.className == ReminderReceiver::class.java.name }
        assertEquals(1, sent.size)
        assertEquals(1, notifications.size)
        // The key is the sent broadcast's signal extra; !! fails if the extra is absent.
        assertTrue(FiredSignals.has(app, sent.single().getStringExtra("signal")!!))
    }

    @Test
    fun bootReArmsEveryReminder() {
        val now = System.currentTimeMillis()
        note(1, item("a", "Первое", now + hour))
        note(2, item("b", "Второе", now + 2 * hour))
        // onReceive is called directly with no idle, so the alarms are already registered when it
        // returns.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Compared as a set: each note gets one alarm at its exact due time, and the order of
        // registration is not checked.
        assertEquals(setOf(now + hour, now + 2 * hour), alarmsFor(ReminderReceiver::class.java).map { it.triggerAtTime }.toSet())
        // Boot also registers exactly one DailyNudges alarm alongside the reminders.
        assertEquals(1, alarmsFor(DailyNudges::class.java).size)
    }

    @Test
    fun bootReArmsAnAlarmClockReminderAsAnAlarmClock() {
        // Exact alarms are allowed; the check below is that some ReminderReceiver alarm carries
        // alarmClockInfo.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        Settings.saveAlarmEvents(true)
        // The rebooted process starts with the switch at its default until Settings is loaded.
        AlertsFixtures.unloadSettings()
        Settings.saveAlarmEvents(false)
        note(1, item("a", "Созвон", System.currentTimeMillis() + hour, NoteCategory.EVENT))
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(alarmsFor(ReminderReceiver::class.java).any { it.alarmClockInfo != null })
    }
}
