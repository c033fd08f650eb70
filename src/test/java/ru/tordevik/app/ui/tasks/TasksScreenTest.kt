/*
 * Tests TasksScreen in its list, month and week views, and calls layoutDay directly for a
 * daylight-saving day. The screen is set in @Before with the notes present at that moment. Each
 * test then adds its tasks to NotesStore and looks for them on screen. Order and placement are
 * checked by comparing node bounds through boundsOf. Checkbox taps are checked both in the store
 * and on screen.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.runtime.remember
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.AgendaItem
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.boundsOf
import ru.tordevik.app.ui.screenRules

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TasksScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    private val today = LocalDate.now()

    /**
     * Due time is 10:00 on the given day in the system zone, as epoch milliseconds, and the note
     * is stored as a TASK.
     */
    private fun task(title: String, day: LocalDate): Note {
        val due = day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return NotesStore.add(Note(NotesStore.newId(), title, "", 1_000, category = NoteCategory.TASK, dueAt = due))
    }

    @Before
    fun screen() = compose.setContent { TestHost { TasksScreen(NotesStore.notes.toList(), remember { TasksState() }, TaskActions {}, {}) } }

    @Test
    fun listGroupsTasksByDayAndUndoesDone() {
        val call = task("Позвонить маме", today.plusDays(1))
        task("Сдать отчёт", today.plusDays(20))
        compose.onNodeWithText("Список").performClick()
        // The tops must run in this order: the Завтра header, its task, the Позже header, then the
        // task 20 days away.
        val tops = listOf("Завтра", "Позвонить маме", "Позже", "Сдать отчёт").map { compose.boundsOf(it).top }
        assertTrue(tops == tops.sorted())

        // The first checkbox by role is taken to be the first listed task, the one due tomorrow.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).onFirst().performClick()
        assertTrue(NotesStore.get(call.id)!!.done)
        compose.onNodeWithText("Позвонить маме").assertDoesNotExist()   // ушла в свёрнутые «Завершённые»
        compose.onNodeWithText("Отменить").performClick()
        assertFalse(NotesStore.get(call.id)!!.done)
        compose.onNodeWithText("Позвонить маме").assertExists()
    }

    @Test
    fun weekAndMonthViewsShowATaskOnItsDay() {
        // The 15th exists in every month, and a date in the next month is reached by a single
        // Вперёд press.
        val day = today.plusMonths(1).withDayOfMonth(15)
        task("Купить билеты", day)
        compose.onNodeWithText("Месяц").performClick()
        compose.onNodeWithContentDescription("Вперёд").performClick()
        // The 16th, a day without tasks, is checked first, so the assertion below proves the list
        // follows the selected day.
        compose.onNodeWithText("16").performClick()
        compose.onNodeWithText("Нет задач в этот день").assertExists()
        compose.onNodeWithText("Купить билеты").assertDoesNotExist()
        compose.onNodeWithText("15").performClick()
        compose.onNodeWithText("Купить билеты").assertExists()

        compose.onNodeWithText("Неделя").performClick()
        val block = compose.boundsOf("Купить билеты").center.x
        // The week view starts on the Monday on or before the day. If the day is a Wednesday, this
        // gives the Monday two days earlier, and the seven candidates run Monday to Sunday.
        val monday = day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // The block belongs to the day whose number sits closest to it horizontally.
        val nearest = (0L..6L).map { monday.plusDays(it) }
            .minBy { abs(compose.boundsOf(it.dayOfMonth.toString()).center.x - block) }
        assertEquals(day, nearest)
    }

    @Test
    fun weekBlocksFollowTheLocalClockOnADaylightSavingDay() {
        val berlin = ZoneId.of("Europe/Berlin")
        val day = LocalDate.of(2026, 3, 29)   // clocks go from 02:00 to 03:00
        // On this day Berlin skips an hour at 02:00. Midnight is at +01:00 and 10:00 is at +02:00,
        // so only 9 hours, 540 minutes, pass before 10:00.
        val at = day.atTime(10, 0).atZone(berlin).toInstant().toEpochMilli()
        val call = Note(NotesStore.newId(), "Созвон", "", 1_000, category = NoteCategory.EVENT, dueAt = at, eventEndAt = at + 3_600_000L)
        val placed = layoutDay(listOf(AgendaItem(call)), day, berlin).single()
        // The expected 600 to 660 are 10:00 and 11:00 on the wall clock in minutes, not the 540 to
        // 600 that elapsed time would give.
        assertEquals(600 to 660, placed.top to placed.bottom)
    }
}
