/*
 * Drives one folder through its whole life on the real folder UI: create, rename, move a note into
 * it, then delete. AllFoldersScreen and FolderOverlays are composed side by side over one
 * FolderUi. Its overlay field is the state they share: screen actions set it, and FolderOverlays
 * draws the matching dialog or sheet. Results are checked in NotesStore rather than on screen.
 * Both composables get a snapshot list of the notes taken at composition.
 */
package ru.tordevik.app.ui.folders

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.screenRules

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class FolderOverlaysTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)

    @Test
    fun folderIsCreatedRenamedFilledAndDeleted() {
        // Id and timestamp are both 1_000; the link body keeps the note readable.
        val note = NotesStore.add(Note(1_000, "Рассада", "https://example.org/seedlings", 1_000))
        val ui = FolderUi()
        compose.setContent {
            TestHost {
                AllFoldersScreen(NotesStore.notes.toList(), ui, {}, {})
                FolderOverlays(ui, NotesStore.notes.toList(), {}, { _, _ -> })
            }
        }
        compose.onNodeWithText("Новая папка").performClick()
        compose.onNodeWithContentDescription("Название папки").performTextInput("Дача")
        compose.onNodeWithText("Создать").performClick()
        // Creating goes straight to the store under the typed name.
        assertNotNull(NotesStore.folder("Дача"))

        compose.onNodeWithText("Дача").performTouchInput { longClick() }
        compose.onNodeWithText("Переименовать").performClick()
        compose.onNodeWithContentDescription("Название папки").performTextReplacement("Огород")
        compose.onNodeWithText("Сохранить").performClick()
        // Renaming leaves no folder under the old name.
        assertNull(NotesStore.folder("Дача"))

        // The sticker menu's «Переместить» reaches the host, which opens the sheet so.
        compose.runOnIdle { ui.overlay = FolderOverlay.MoveNotes(listOf(note.id)) }
        // The new name shows both in the folder list and in the move sheet; FolderOverlays is
        // composed after the list, so the last match is the sheet's row.
        compose.onAllNodesWithText("Огород").onLast().performClick()
        assertEquals("Огород", NotesStore.get(note.id)!!.folder)

        compose.onNodeWithText("Огород").performTouchInput { longClick() }
        compose.onNodeWithText("Удалить").performClick()
        // The first «Удалить» is the menu item; this second one is the confirmation, which by then
        // is the only match.
        compose.onNodeWithText("Удалить").performClick()
        assertNull(NotesStore.folder("Огород"))
        // Deleting the folder keeps the note and clears its folder.
        assertNull(NotesStore.get(note.id)!!.folder)
        // Overlay state returns to null once the last dialog closes.
        assertNull(ui.overlay)
    }
}
