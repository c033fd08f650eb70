/*
 * Checks that an image attached to a note reaches the backend through SyncEngine.run. A first run
 * syncs the bare note; then an 8 by 8 PNG is written to filesDir and attached, and a second run
 * sends it. Afterwards the note is SENT, the backend holds a done image media record and an
 * uploaded file under the note's remote id, and transcription is DONE. Before each test the
 * backend is started, consent accepted and the store reloaded; the backend is closed after each
 * test.
 */
package ru.tordevik.app.sync

import android.content.Context
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.SyncStatus
import ru.tordevik.app.data.TranscriptionStatus
import ru.tordevik.app.data.reloadNotesStore
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class MediaSyncTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
        reloadNotesStore(ctx)
    }

    @After fun down() = server.close()

    @Test fun imageOfANoteIsUploadedCompletedAndItsResultApplied() {
        val note = NotesStore.create("Чек", "")
        // Syncing before the image exists leaves the attachment as the only change for the second
        // run.
        SyncEngine.run(ctx)
        val image = File(ctx.filesDir, "check.png")
        // use closes the stream once the PNG is written at quality 100.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        NotesStore.attachImage(note.id, image.path)

        SyncEngine.run(ctx)

        val sent = NotesStore.get(note.id)!!
        assertEquals(SyncStatus.SENT, sent.sync)
        val media = server.record("media", sent.remoteId!!)!!
        // The media record points back to the note by its uuid, not by the local id.
        assertEquals(listOf(note.uuid, "image", "done"), listOf("note_id", "kind", "status").map(media::getString))
        assertNotNull(server.uploaded(sent.remoteId!!))
        // The stand-in reads no text from images: the wait for text ends with the body as it was.
        assertEquals(TranscriptionStatus.DONE, sent.transcriptionStatus)
        assertEquals("", sent.body)
    }
}
