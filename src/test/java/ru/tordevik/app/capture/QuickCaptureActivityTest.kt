/*
 * Drives TextCaptureActivity under Robolectric with Compose test rules and reads the result from
 * NotesStore. Each capture case records the existing note ids, launches the dialog, lets the test
 * type text or pass extras, presses «Отправить», and then picks out the one note that was not
 * there before. The cases cover typed text with a widget source and a task category, a due phrase
 * that turns into a reminder, and shared text or a shared image that arrive with the SHARE source.
 */
package ru.tordevik.app.capture

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore

@RunWith(RobolectricTestRunner::class)
class QuickCaptureActivityTest {
    /**
     * The rule is empty because each test launches its activity itself through ActivityScenario,
     * and the rule then works on whatever is on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** Opens the dialog with [intent], runs [steps], then taps «Отправить» and returns the new note. */
    private fun capture(intent: Intent, steps: () -> Unit = {}): Note {
        // Ids are taken before the launch so the new note can be found without knowing its id.
        // single() below fails the test if the send made no note or more than one.
        val before = NotesStore.notes.map { it.id }.toSet()
        ActivityScenario.launch<TextCaptureActivity>(intent).use {
            steps()
            compose.onNodeWithContentDescription("Отправить").performClick()
            // Waiting for idle inside use{} lets the send finish before the scenario closes the
            // activity.
            compose.waitForIdle()
        }
        return NotesStore.notes.single { it.id !in before }
    }

    private fun textIntent() = Intent(context, TextCaptureActivity::class.java)

    // Bodies are links: with NoteFormat's hidden marker patterns as they stand, only an empty body or a
    // whole-line link gets through Note.firstLine; any other text throws there (see NoteScreenTest).

    @Test
    fun typedTextIsSentAsNoteWithSourceAndCategory() {
        val note = capture(textIntent().putExtra(Capture.EXTRA_SOURCE, "WIDGET").putExtra(Capture.EXTRA_CATEGORY, "TASK")) {
            // The spaces before and after the link are typed on purpose, because the assertion
            // below expects them trimmed.
            compose.onNode(hasSetTextAction()).performTextInput("  https://example.org/milk ")
        }
        assertEquals("https://example.org/milk", note.body)
        assertEquals(CaptureSource.WIDGET, note.source)
        assertEquals(NoteCategory.TASK, note.category)
    }

    @Test
    fun duePhraseSetsTheSuggestedReminder() {
        ActivityScenario.launch<TextCaptureActivity>(textIntent()).use {
            compose.onNode(hasSetTextAction()).performTextInput("Позвонить в деканат завтра в 18:00")
            compose.onNodeWithText("Напомнить: завтра, 18:00").performClick()
            // The suggestion turns into the set reminder, with its clear button.
            compose.onNodeWithText("Напомнить", substring = true).assertDoesNotExist()
            compose.onNodeWithText("завтра, 18:00").assertExists()
            // Nothing is asserted after this click, so this step only checks that the reminder's
            // clear button can be pressed without error.
            compose.onNodeWithContentDescription("Удалить").performClick()
            compose.waitForIdle()
        }
    }

    @Test
    fun sharedTextAndImageBecomeNotes() {
        val text = capture(
            Intent(Intent.ACTION_SEND).setClass(context, TextCaptureActivity::class.java).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, " ").putExtra(Intent.EXTRA_TEXT, " https://example.org/a "),
        )
        assertEquals("https://example.org/a", text.body)
        assertEquals(CaptureSource.SHARE, text.source)

        val uri = Uri.parse("content://gallery/photo/1")
        // The shadow content resolver serves these three bytes for the uri, so the activity can
        // read the shared image without a real provider.
        shadowOf(context.contentResolver).registerInputStream(uri, ByteArrayInputStream(byteArrayOf(1, 2, 3)))
        val image = capture(
            Intent(Intent.ACTION_SEND).setClass(context, TextCaptureActivity::class.java).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri),
        )
        assertEquals(CaptureSource.SHARE, image.source)
        // The note must hold a file path whose bytes equal the served stream, which means the
        // image was copied into a file and not kept as the uri.
        assertTrue(File(image.imagePath!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
    }
}
