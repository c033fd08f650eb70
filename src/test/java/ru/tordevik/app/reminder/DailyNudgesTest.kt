/*
 * Checks four daily notifications: the prompt, the evening review, the morning summary and
 * DailyNudges. For each one, a scheduler arms one alarm for its receiver, and the test fires that
 * alarm's PendingIntent. The test then reads the single posted notification and expects a new
 * alarm to be armed. nextAlarm limits the alarm time to the coming day by default. fire sends the
 * stored operation and idles the main looper so the receiver runs and posts. The comeback case
 * calls DailyNudges.onReceive directly and turns the nudge off through its notification action.
 */
package ru.tordevik.app.reminder

import android.app.Notification
import android.content.Intent
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.AlertsFixtures.alarmsFor
import ru.tordevik.app.reminder.AlertsFixtures.app
import ru.tordevik.app.reminder.AlertsFixtures.idle
import ru.tordevik.app.reminder.AlertsFixtures.item
import ru.tordevik.app.reminder.AlertsFixtures.note
import ru.tordevik.app.reminder.AlertsFixtures.notifications

/** Prompt, evening review, morning pulse and the daily nudges: each arms its next alarm and posts when due. */
@RunWith(RobolectricTestRunner::class)
class DailyNudgesTest {
    /**
     * One day in milliseconds, 86 400 000.
     */
    private val day = 24 * 3_600_000L
    private val zone = ZoneId.systemDefault()

    @Before
    fun setUp() = AlertsFixtures.freshStores()

    private fun time(millis: Long): ZonedDateTime = Instant.ofEpochMilli(millis).atZone(zone)

    /** The single pending alarm of [receiver]; it must lie ahead, within a day (or [within]). */
    private fun nextAlarm(receiver: Class<*>, within: Long = day): ZonedDateTime {
        val at = alarmsFor(receiver).single().triggerAtTime
        val now = System.currentTimeMillis()
        // The alarm must be strictly in the future and no later than now plus within. single()
        // above already fails if the receiver has no alarm or several.
        assertTrue(at > now && at <= now + within)
        return time(at)
    }

    private fun fire(receiver: Class<*>): Notification {
        val op = alarmsFor(receiver).single().operation!!
        op.send()
        idle()
        // single() here also asserts that firing posted exactly one notification.
        return notifications.single()
    }

    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun promptLandsInTheDayWindowAndRearms() {
        PromptScheduler.scheduleNext(app)
        // Never opened: at least 60 hours ahead, at 11:00–19:59.
        val at = nextAlarm(PromptReceiver::class.java, within = 5 * day)
        assertTrue(at.hour in 11..19)
        val n = fire(PromptReceiver::class.java)
        assertEquals("Что у тебя на уме?", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra(PromptReceiver.EXTRA_PROMPT, false))
        // After firing, a new single alarm must again lie ahead, which shows the prompt re-armed
        // itself.
        nextAlarm(PromptReceiver::class.java, within = 5 * day)
    }

    @Test
    fun reviewCountsTodaysThoughtsAndRearms() {
        Settings.setReviewOn(true)
        ReviewScheduler.scheduleNext(app)
        // With the review turned on, its alarm must fall at reviewHour, minute 0.
        assertEquals(Settings.reviewHour to 0, nextAlarm(ReviewReceiver::class.java).let { it.hour to it.minute })
        note(1)
        note(2)
        val n = fire(ReviewReceiver::class.java)
        // Two notes created just now count as two thoughts for today.
        assertEquals("2 мысли за день — разобрать", n.text)
        nextAlarm(ReviewReceiver::class.java)
    }

    @Test
    fun morningCountsTodaysTasksAndRearms() {
        Settings.setMorningOn(true)
        MorningScheduler.scheduleNext(app)
        assertEquals(Settings.morningHour, nextAlarm(MorningReceiver::class.java).hour)
        // The start of today in the system zone. An all-day item dated here counts as due today.
        val today = time(System.currentTimeMillis()).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        note(1, item("a", "Купить хлеб", today, allDay = true))
        val n = fire(MorningReceiver::class.java)
        assertEquals("Сегодня 1 дело", n.text)
        assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra(MorningReceiver.EXTRA_MORNING, false))
        nextAlarm(MorningReceiver::class.java)
    }

    @Test
    fun overdueNudgeComesFirstAndRearmsAtTheTodayHour() {
        DailyNudges.schedule(app)
        assertEquals(Settings.todayHour, nextAlarm(DailyNudges::class.java).hour)
        val yesterday = time(System.currentTimeMillis() - day).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        // The note was created two days ago and holds an all-day item dated yesterday, so the item
        // is overdue when the nudge fires.
        note(3, item("x", "Оплатить счёт", yesterday, allDay = true), createdAt = System.currentTimeMillis() - 2 * day)
        val n = fire(DailyNudges::class.java)
        assertEquals("Просрочено", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Оплатить счёт", n.text)
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals("ru.tordevik.app.MainActivity", open.component?.className)
        // The open intent targets MainActivity, with note 3 as the note to highlight and "overdue"
        // as the nudge kind.
        assertEquals(3L, open.getLongExtra("ru.tordevik.app.HIGHLIGHT_NOTE", 0))
        assertEquals("overdue", open.getStringExtra("nudge"))
        nextAlarm(DailyNudges::class.java)
    }

    @Test
    fun comebackNudgeResurfacesANoteUntilTurnedOff() {
        val created = System.currentTimeMillis() - 3 * day
        // The note is three days old with revisit set to 9, and the test expects a comeback nudge
        // for it.
        NotesStore.add(Note(id = 5, title = "Идея для отпуска", body = "", createdAt = created, revisit = 9))
        DailyNudges().onReceive(app, Intent())
        val n = notifications.single()
        assertEquals("Вспомни", n.extras.getString(Notification.EXTRA_TITLE))
        // The «Больше не напоминать» action is expected to remove the notification and set revisit
        // to 0.
        n.actions.single { it.title == "Больше не напоминать" }.actionIntent.send()
        idle()
        assertTrue(notifications.isEmpty())
        assertEquals(0, NotesStore.get(5)!!.revisit)
        // Turned off: the next day brings no comeback nudge for it.
        DailyNudges().onReceive(app, Intent())
        // A second run posts nothing for this note.
        assertTrue(notifications.isEmpty())
    }
}
