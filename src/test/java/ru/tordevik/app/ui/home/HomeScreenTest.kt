/*
 * Checks the home board and the search overlay against notes put straight into NotesStore. The
 * board tests cover how pinned and newer notes are placed in its two columns and what ticking a
 * task does. The search test finds a note by a word of its body. The note helper uses one
 * timestamp as both id and creation time, so each number doubles as the note's age. Opened notes
 * land in opened through the first NoteActions callback, so tests can check both what opened and
 * that nothing did.
 */
package ru.tordevik.app.ui.home

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.boundsOf
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.screenRules

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class HomeScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    /**
     * Notes passed to the open callback, in order.
     */
    private val opened = mutableListOf<Note>()

    // Bodies are link lines: the note format's emptied patterns leave any other line unreadable to its parser.
    // aiStatus "done": processed notes, so no endless "processing" mark runs on the board.
    private fun note(title: String, at: Long, body: String = "https://example.org/$at", pinned: Boolean = false, category: NoteCategory? = null) =
        NotesStore.add(Note(at, title, body, at, pinned = pinned, category = category, aiStatus = "done"))

    /**
     * Fresh FolderUi and a snapshot of the store; only the open action records anything.
     */
    private fun board() = compose.setContent {
        TestHost {
            HomeScreen(NotesStore.notes.toList(), FolderUi(), NoteActions({ opened += it }, {}, {}, {}), {}, {}, {})
        }
    }

    @Test
    fun boardListsPinnedNotesFirstAndOpensOne() {
        // Pinned yet oldest (1_000), so first place comes from pinning, not age.
        note("Закреплённая", 1_000, pinned = true)
        note("Свежая", 3_000)
        note("Постарше", 2_000)
        board()
        val pinned = compose.boundsOf("Закреплённая")
        val fresh = compose.boundsOf("Свежая")
        // Two columns: the pinned note opens the first row, the newest one stands next to it.
        assertTrue(pinned.left < fresh.left && pinned.top == fresh.top)
        // The older unpinned note (2_000) drops to a lower row.
        assertTrue(compose.boundsOf("Постарше").top > pinned.top)
        compose.onNodeWithText("Свежая").performClick()
        // Exactly one open, for the tapped note.
        assertEquals(listOf("Свежая"), opened.map { it.title })
    }

    @Test
    fun tickingATaskOnTheBoardMarksItDone() {
        val task = note("Полить цветы", 1_000, category = NoteCategory.TASK)
        board()
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        // The tick writes done to the stored note itself.
        assertTrue(NotesStore.get(task.id)!!.done)
        // Ticking does not also open the note.
        assertTrue(opened.isEmpty())
    }

    @Test
    fun searchFindsANoteByAWordOfItsBodyAndOpensIt() {
        // «хлеб» appears only in this body's link label, never in a title.
        note("Покупки", 1_000, body = "[Купить молоко и хлеб](https://shop.example/list)")
        note("Встреча", 2_000, body = "[Обсудить план на весну](https://example.org/plan)")
        // The search overlay alone; its third callback is the open action.
        compose.setContent { TestHost { SearchOverlay(NotesStore.notes.toList(), {}, { opened += it }, {}) } }
        compose.onNode(hasSetTextAction()).performTextInput("хлеб")
        compose.onNodeWithText("Встреча").assertDoesNotExist()
        compose.onNodeWithText("Покупки").performClick()
        assertEquals(listOf("Покупки"), opened.map { it.title })
    }
}
