/*
 * Compose tests for the legacy screens on a 400 by 900 dp configuration: the home list with tabs
 * and swipe, note detail, editing with a quick reminder, the daily review and the upcoming list.
 * Each test adds notes straight to NotesStore through the note helper and renders a screen inside
 * TestHost. Callbacks are wired to the store or to a list, and the tests check on-screen text and
 * then the store. screenRules wipes the store before the compose rule runs, and freshStores runs
 * again in @Before.
 */
package ru.tordevik.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.reminder.AlertsFixtures

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class LegacyScreensTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)

    @Before fun fresh() = AlertsFixtures.freshStores()

    // Bodies are empty or links: with NoteFormat's hidden marker patterns as they stand, other text
    // does not parse, and the row meta parses even an empty body.
    private fun note(title: String, category: NoteCategory?, dueAt: Long? = null, createdAt: Long = System.currentTimeMillis(), body: String = "") =
        NotesStore.add(Note(NotesStore.newId(), title, body, createdAt, category = category, dueAt = dueAt))

    @Test
    fun legacyListFiltersByTabAndSwipesATaskDone() {
        note("Идея для книги", NoteCategory.THOUGHT)
        val task = note("Позвонить маме", NoteCategory.TASK)
        note("Концерт", NoteCategory.EVENT)
        compose.setContent {
            // The tab lives in remembered state that the callback writes, so clicking a tab
            // recomposes the list with its filter.
            var tab by remember { mutableStateOf(HomeTab.ALL) }
            // The notes are copied once at composition; the swipe changes the store, which the
            // assertion reads directly.
            TestHost { LegacyHomeScreen(NotesStore.notes.toList(), tab, { tab = it }, {}, {}, {}, {}, {}, {}) }
        }
        listOf("Идея для книги", "Позвонить маме", "Концерт").forEach { compose.onNodeWithText(it).assertExists() }
        // Задачи is the tasks tab, so only the TASK note remains listed.
        compose.onNodeWithText("Задачи").performClick()
        compose.onNodeWithText("Идея для книги").assertDoesNotExist()
        compose.onNodeWithText("Концерт").assertDoesNotExist()
        // waitForIdle lets the swipe gesture and its callback finish before the store is read.
        compose.onNodeWithText("Позвонить маме").performTouchInput { swipeRight() }
        compose.waitForIdle()
        assertTrue(NotesStore.get(task.id)!!.done)
    }

    @Test
    fun detailCompletesTheNote() {
        val note = note("Оплатить интернет", NoteCategory.TASK)
        compose.setContent {
            TestHost {
                // Only the completion callback is wired, and it writes done into the store, so the
                // button's effect shows there.
                NoteDetailScreen(note, NotesStore.notes.toList(), {}, {}, { NotesStore.update(note.id) { it.copy(done = true) } }, {}, {})
            }
        }
        compose.onNodeWithText("Отметить выполненной").performClick()
        assertTrue(NotesStore.get(note.id)!!.done)
    }

    @Test
    fun editCreatesANoteWithAReminder() {
        compose.setContent {
            TestHost {
                NoteEditScreen(null, NoteCategory.TASK, { title, body, reminderAt, pinned ->
                    NotesStore.create(title, body, NoteCategory.TASK, reminderAt, pinned = pinned)
                }, {})
            }
        }
        // The first editable field is the title.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Забрать посылку")
        // The quick choice sets the reminder to 09:00 tomorrow in the system zone; tomorrowNine is
        // computed the same way for comparison.
        compose.onNodeWithText("Завтра в 9:00").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        val tomorrowNine = LocalDate.now().plusDays(1).atTime(LocalTime.of(9, 0))
            .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val saved = NotesStore.notes.single()
        assertEquals("Забрать посылку" to tomorrowNine, saved.title to saved.dueAt)
    }

    @Test
    fun reviewListsTheNotesCreatedToday() {
        note("Утренняя мысль", null, body = "https://example.org/a")
        // Created 26 hours ago, so the note falls on an earlier calendar day than now at any time
        // of day.
        note("Вчерашнее", null, createdAt = System.currentTimeMillis() - 26 * 3_600_000L, body = "https://example.org/b")
        compose.setContent { TestHost { ReviewScreen(NotesStore.notes.toList()) {} } }
        compose.onNodeWithText("Утренняя мысль").assertExists()
        compose.onNodeWithText("Вчерашнее").assertDoesNotExist()
        // The counter counts only today's notes, so it reads 1.
        compose.onNodeWithText("Сегодня записано: 1 заметка").assertExists()
    }

    @Test
    fun upcomingListsFutureRemindersInOrder() {
        val now = System.currentTimeMillis()
        note("Через неделю", NoteCategory.EVENT, dueAt = now + 7 * 86_400_000L)
        // A due time in the past keeps the note off the list.
        note("Прошло", NoteCategory.TASK, dueAt = now - 3_600_000L)
        note("Через час", NoteCategory.TASK, dueAt = now + 3_600_000L)
        val opened = mutableListOf<Note>()
        compose.setContent { TestHost { UpcomingScreen(NotesStore.notes.toList(), {}) { opened += it } } }
        compose.onNodeWithText("Прошло").assertDoesNotExist()
        // Order is checked by position: the note due in an hour sits above the one due in a week.
        assertTrue(compose.boundsOf("Через час").top < compose.boundsOf("Через неделю").top)
        compose.onNodeWithText("Через неделю").performClick()
        // Clicking a row hands that note to the callback.
        assertEquals(listOf("Через неделю"), opened.map { it.title })
    }
}
