/*
 * Tests the capture entry points under Robolectric. These are the text-selection activity, the
 * quick notification's reply and undo actions, the voice recording service started twice as a
 * toggle, and the quick settings tile. NotesStore is not wiped between tests, so notes are found
 * by their exact body or by an id not seen before. Notification and service intents are sent, and
 * the main looper is idled before the results are checked.
 */
package ru.tordevik.app.capture

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.data.NoteKind
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs

@RunWith(RobolectricTestRunner::class)
class CaptureEntryPointsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Texts are links: as NoteFormat's hidden patterns stand, only a whole-line link gets through Note.firstLine.
    @Test
    fun processTextSavesTheSelection() {
        // The selection is padded with spaces; the saved body must be the trimmed text.
        val activity = Robolectric.buildActivity(
            ProcessTextActivity::class.java,
            Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "  https://example.org/selected "),
        ).setup().get()
        val note = NotesStore.notes.single { it.body == "https://example.org/selected" }
        assertEquals(CaptureSource.SELECTION, note.source)
        assertEquals("Сохранено в tordevik", ShadowToast.getTextOfLatestToast())
        // The activity finishes itself after saving, so it shows no screen of its own.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun notificationReplySavesNoteAndUndoRemovesIt() {
        // The quick notification is enabled before it is shown.
        Prefs.setQuickNotification(app, true)
        CaptureNotification.showIdle(app)
        // The reply action is the only one carrying remote inputs.
        val reply = notifications.getNotification(CaptureNotification.ID).actions.single { it.remoteInputs != null }
        val answer = Intent()
        // The typed text is attached under the remote input key, as the system would fill it in,
        // again with padding that must be trimmed.
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("key_text_reply", " https://example.org/reply ") })
        reply.actionIntent.send(app, 0, answer)
        idle()
        val note = NotesStore.notes.single { it.body == "https://example.org/reply" }
        assertEquals(CaptureSource.NOTIFICATION, note.source)

        // After a save, the notification is replaced by one offering an undo action.
        val undo = notifications.getNotification(CaptureNotification.ID).actions.single { it.title == "Отменить" }
        undo.actionIntent.send()
        idle()
        assertNull(NotesStore.get(note.id))
        // Undo deletes the note and leaves the notification reading the cancelled text.
        assertEquals("Отменено", shadowOf(notifications.getNotification(CaptureNotification.ID)).contentText)
    }

    @Test
    fun voiceServiceStartedTwiceRecordsAndSavesVoiceNote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Existing ids are recorded so the new voice note can be singled out in a shared store.
        val before = NotesStore.notes.map { it.id }.toSet()
        CaptureVoiceService.start(app, CaptureSource.WIDGET)
        // The service is built from the intent that start() queued, then created and started with
        // start id 1.
        val service = Robolectric.buildService(CaptureVoiceService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        assertTrue(CaptureVoiceService.recording)
        // Advancing the main looper clock by three seconds gives the recording its duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        CaptureVoiceService.start(app, CaptureSource.WIDGET)
        // A second start with the same action stops recording, saves the note and stops the
        // service.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val note = NotesStore.notes.single { it.id !in before }
        assertEquals(NoteKind.VOICE, note.kind)
        assertEquals(CaptureSource.WIDGET, note.source)
        assertTrue(note.durationMs >= 3_000)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        service.destroy()
        // The recording flag is cleared only when the service is destroyed.
        assertFalse(CaptureVoiceService.recording)
    }

    @Test
    fun tileTogglesTheVoiceService() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val tile = Robolectric.buildService(CaptureTileService::class.java).create().get()
        // A click does not record by itself. It starts the voice service with the toggle action
        // and the TILE source.
        tile.onClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(CaptureVoiceService.ACTION_TOGGLE, started.action)
        assertEquals("TILE", started.getStringExtra(Capture.EXTRA_SOURCE))
        val service = Robolectric.buildService(CaptureVoiceService::class.java, started).create().startCommand(0, 1)
        // onStartListening reads the current recording state, so the tile is active while the
        // service records and inactive after it is destroyed.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        service.destroy()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
