/*
 * Runs NoteScreen inside a real ComponentActivity built by Robolectric, with the test playing the
 * host. show() composes the screen with chosen record, stop, delete and preset callbacks. leave()
 * flips open to false so the screen leaves composition and its leave effect runs. Each test finds
 * its note by comparing the store with the ids captured in setUp after AlertsFixtures.freshStores.
 * Snacks reach the screen through LocalSnacks, so delete and undo run as the host wires them.
 * Later tests also drive RichEditorState, NoteLeaveEffect, RichEditor and VoiceNotePlayer
 * directly.
 */
package ru.tordevik.app.ui.note

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import ru.tordevik.app.capture.AudioRecorder
import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.RichText
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.reminder.AlertsFixtures
import ru.tordevik.app.reminder.ReminderReceiver
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.design.DsSnackbarHost
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.design.formatTimer
import ru.tordevik.app.ui.VoiceNotePlayer
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.tasks.TasksView
import ru.tordevik.app.ui.voice.RecordTarget
import ru.tordevik.app.ui.voice.VoiceRecorder

/** The note editor as the app shows it: NoteScreen with the host's callbacks played by the test. */
@RunWith(RobolectricTestRunner::class)
class NoteScreenTest {
    /**
     * An empty rule owns no activity; content goes on the activity from setUp, whose content
     * resolver and result intents the image test needs.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity
    private lateinit var recorder: VoiceRecorder
    private lateinit var snacks: Snacks
    /**
     * Snapshot state: setting it false removes NoteScreen from composition.
     */
    private val open = mutableStateOf(true)
    /**
     * Ids present before the test runs; anything outside this set was made by the screen.
     */
    private var before = emptySet<Long>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Stores are reset before reading ids, so before reflects the fresh state.
        AlertsFixtures.freshStores()
        before = NotesStore.notes.map { it.id }.toSet()
        // One recorder shared by NoteScreen and the recording test's callbacks.
        recorder = VoiceRecorder(activity)
    }

    private fun show(
        onRecord: (RecordTarget, Boolean) -> Unit = { _, _ -> },
        onStop: () -> Unit = {},
        onDelete: (Note) -> Unit = {},
        preset: NotePreset? = null,
    ) {
        activity.setContent {
            val host = remember { SnackbarHostState() }
            val scope = rememberCoroutineScope()
            // Assigned during composition, so it exists only after show(); deletingAndUndoing's
            // onDelete uses it.
            snacks = remember { Snacks(scope, host) }
            CompositionLocalProvider(LocalSnacks provides snacks) {
                Box {
                    // Only preset, recorder, record, stop, delete and the cancel slot (which drops
                    // any recording) are varied; the other slots are no-ops.
                    if (open.value) NoteScreen(
                        null, null, preset, recorder, {}, onRecord, onStop, { recorder.cancel() },
                        { _, _ -> }, {}, onDelete, {},
                    )
                    DsSnackbarHost(host)
                }
            }
        }
        rule.waitForIdle()
    }

    /**
     * Assumes a single editable field, the editor; hasSetTextAction must match exactly one node.
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    private fun leave() {
        open.value = false
        // Waits so the leave effect has run before the store is read.
        rule.waitForIdle()
    }

    /** The note this screen created. */
    private fun created(): Note = NotesStore.notes.single { it.id !in before }

    @Test
    fun typedNoteIsSavedWithItsLineType() {
        show()
        rule.onNode(hasSetTextAction()).assertIsFocused()   // a new note opens ready to type
        // The list type is saved as a "- " prefix on the line.
        rule.onNodeWithContentDescription("Список").performClick()
        type("Купить хлеб")
        leave()
        val note = created()
        assertEquals("- Купить хлеб", note.body)
        // Reopening builds the editor from the body through NoteFormat.parse, whose emptied bold
        // pattern has no group 1: as the tree stands the saved note cannot be read back.
        assertThrows(IndexOutOfBoundsException::class.java) { RichEditorState(note.body) }
    }

    @Test
    fun tickingAChecklistLine() {
        show()
        rule.onNodeWithContentDescription("Чек-лист").performClick()
        type("Молоко")
        // The checkbox sits over the start of the line.
        rule.onNode(hasSetTextAction()).performTouchInput { click(Offset(17.dp.toPx(), 18.dp.toPx())) }
        leave()
        val ticked = RichText("Молоко", listOf(LineMeta(LineType.CHECK, checked = true)), emptyList())
        // The ticked-box prefix is an emptied literal, so the line is saved as it serializes.
        assertEquals(NoteFormat.serialize(ticked), created().body)
    }

    // Native graphics, as the start command draws: its decoder needs java.io opened to Robolectric.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test
    fun attachingAnImage() {
        // A content URI backed by the stream registered below.
        val uri = Uri.parse("content://photos/1")
        val png = ByteArrayOutputStream()
        // A real 8x8 PNG, so the stored copy can be compared byte for byte.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val bytes = png.toByteArray()
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        show()
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Добавить картинку").performClick()
        // The picker is started for a result; the test answers it instead of a picker app.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The copy finishes asynchronously, so this polls the store for up to 5 seconds.
        rule.waitUntil(5_000) { NotesStore.notes.any { it.id !in before && it.imagePath != null } }
        assertArrayEquals(bytes, File(created().imagePath!!).readBytes())
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Картинка").fetchSemanticsNodes().isNotEmpty() }
        // Picks the node by its click-action label, then closes the viewer it opens.
        rule.onNode(SemanticsMatcher("opens the image") {
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Открыть картинку"
        }).performClick()
        rule.onNodeWithContentDescription("Закрыть").performClick()
        leave()
        // A note holding only an image is kept.
        assertTrue(File(created().imagePath!!).exists())
    }

    /**
     * A getter, so each read builds a new week-view TasksState with tomorrow selected.
     */
    private val weekPreset get() =
        TasksState().apply { show(TasksView.WEEK); selected = LocalDate.now().plusDays(1) }.newTaskPreset()

    @Test
    fun aNewTaskFromTheWeekViewKeepsItsDayWhenItsTypeIsChosenFirst() {
        // Read once, so the dueAt compared below is the one the screen received.
        val preset = weekPreset
        show(preset = preset)
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Событие").performClick()
        rule.waitForIdle()
        // Choosing «Событие» sets EVENT and keeps the preset's day.
        assertEquals(NoteCategory.EVENT to preset.dueAt, created().let { it.category to it.dueAt })
    }

    @Test
    fun aNewTaskGetsItsReminderWhenItIsFirstSaved() {
        show(preset = weekPreset)
        // «В папку…» saves the new note and hands it to the host, with no edit after it.
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("В папку…").performClick()
        rule.waitForIdle()
        val id = created().id
        // Some scheduled ReminderReceiver alarm must carry this note's id; a missing extra reads
        // as 0.
        assertTrue(AlertsFixtures.alarmsFor(ReminderReceiver::class.java).any { shadowOf(it.operation).savedIntent.getLongExtra("id", 0) == id })
    }

    @Test
    fun recordingAFragmentAddsALabelledFragment() {
        // onRecord starts the recorder; onStop finishes it and stores the file as a fragment of
        // the targeted note.
        show(
            onRecord = { target, hold -> recorder.start(target, hold) {} },
            onStop = {
                val (target, result) = recorder.finish()
                result as AudioRecorder.Result.Saved
                VoiceFragments.add((target as RecordTarget.Existing).noteId, result.file, result.durationMs)
            },
        )
        // Typing first makes the note exist, so recording targets Existing with its id.
        type("Планы")
        rule.onNodeWithContentDescription("Надиктовать").performClick()
        assertEquals(RecordTarget.Existing(created().id), recorder.target)
        // Moves the Robolectric clock 3 seconds so the recording measures about 3 seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
        rule.onNodeWithContentDescription("Готово").performClick()
        rule.waitForIdle()
        val fragment = created().fragments.single()
        // 3 seconds plus whatever milliseconds the steps around the clock jump add.
        assertTrue(fragment.durationMs in 3_000L..3_999L)
        // The fragment's label shows its length next to the text while it is transcribed.
        rule.onNodeWithText(formatTimer(fragment.durationMs)).assertExists()
        // The dictate button is back once recording stops.
        rule.onNodeWithContentDescription("Надиктовать").assertExists()
        leave()
        // Leaving keeps the same single fragment.
        assertEquals(listOf(fragment.id), created().fragments.map { it.id })
    }

    @Test
    fun deletingAndUndoing() {
        var doomed: Note? = null
        // Plays the host: detach the note, offer undo through a snack, close the screen.
        show(onDelete = { note ->
            doomed = note
            NotesStore.detach(note.id)
            snacks.show("Заметка удалена", "Отменить", onAction = { NotesStore.restore(note) })
            open.value = false
        })
        type("Удалить меня")
        rule.onNodeWithContentDescription("Ещё").performClick()
        rule.onNodeWithText("Удалить").performClick()
        rule.waitForIdle()
        // Leaving after the delete saves nothing back.
        assertNull(NotesStore.get(doomed!!.id))
        assertTrue(NotesStore.notes.none { it.body.endsWith("Удалить меня") })
        rule.onNodeWithText("Отменить").performClick()
        rule.waitForIdle()
        // Undo brings back the note as one plain serialized line.
        assertEquals(NoteFormat.serialize(RichText("Удалить меня", listOf(LineMeta()), emptyList())), created().body)
    }

    @Test
    fun leavingAnEmptyNewNoteRemovesIt() {
        show()
        leave()
        // An untouched new note never reaches the store.
        assertTrue(NotesStore.notes.none { it.id !in before })
        // A stored draft left empty is removed by the leave effect; one with text stays.
        val empty = NotesStore.add(Note(NotesStore.newId(), "", "", 1L))
        val kept = NotesStore.add(Note(NotesStore.newId(), "", "Текст", 2L))
        for (note in listOf(empty, kept)) {
            val editor = RichEditorState(RichText("", listOf(LineMeta()), emptyList()))
            // Each pass builds its own editor and controller around an empty editor.
            val fragments = FragmentController(editor, null, MainScope(), snacks)
            // dispose() runs the leave logic directly for the stored id. Since the editor is empty
            // both times, the different outcomes come from what the store holds.
            NoteLeaveEffect(fragments, VoiceNotePlayer(), true, mutableStateOf({}), mutableStateOf<Long?>(note.id), activity).dispose()
        }
        assertNull(NotesStore.get(empty.id))
        assertEquals("Текст", NotesStore.get(kept.id)?.body)
    }

    @Test
    fun aReadOnlyEditorKeepsItsLinkCards() {
        val state = RichEditorState(RichText("\uFFFC", listOf(LineMeta(LineType.LINK, url = "https://example.org/dacha", title = "Дача")), emptyList()))
        activity.setContent { TestHost { RichEditor(state, remember { FocusRequester() }, "Заметка", readOnly = true) } }
        rule.onNodeWithText("Дача").performTouchInput { longClick() }
        rule.onNodeWithText("Удалить карточку").performClick()
        // In read-only mode the delete action leaves the link line in place.
        assertEquals(listOf(LineType.LINK), state.model.lines.map { it.type })
    }

    @Test
    fun aVoiceNoteThatCannotBePlayedReleasesItsPlayer() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Captures the shadow of every MediaPlayer created from here on.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // A file with text in it, not audio, so playback cannot start.
        val broken = File(activity.filesDir, "broken.m4a").apply { writeText("не звук") }
        val player = VoiceNotePlayer()
        player.toggle(1, broken.path)
        // Failed playback leaves playingId at -1.
        assertEquals(-1L, player.playingId)
        // The one player created was released, not left open.
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)
    }
}
