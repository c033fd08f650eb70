/*
 * Exercises NotesStore against its files in the Robolectric context, reloading between steps to
 * show what survives a restart. The cases cover editing, detaching and restoring a note, a bad
 * entry in notes.json, the category of a retyped card, creating, renaming and deleting folders,
 * and how markSynced and applyRemote treat local edits. SyncStore is read alongside the store to
 * see which deletions are queued for the server.
 */
package ru.tordevik.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.sync.SyncStore

@RunWith(RobolectricTestRunner::class)
class NotesStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The store is one object for the whole JVM, so each case starts from a fresh reload.
     */
    @Before fun up() = reloadNotesStore(ctx)

    @Test fun noteCreatedEditedDetachedAndRestoredSurvivesAReload() {
        val note = NotesStore.create("Список", "")
        NotesStore.update(note.id) { it.copy(body = "молоко", tags = listOf("дом")) }
        reloadNotesStore(ctx)
        val edited = NotesStore.get(note.id)!!
        // Setting tags through update leaves tagsSource as "user" after the reload.
        assertEquals(listOf("молоко", "user"), listOf(edited.body, edited.tagsSource))

        val detached = NotesStore.detach(note.id)!!
        reloadNotesStore(ctx)
        assertNull(NotesStore.get(note.id))
        // Detaching queues the note's uuid for deletion on the server, and that queue also
        // survives a reload.
        assertEquals(setOf(note.uuid), SyncStore.pendingDeletes(ctx))

        NotesStore.restore(detached)
        reloadNotesStore(ctx)
        assertEquals("молоко", NotesStore.get(note.id)!!.body)
        // Restoring the detached note takes its uuid back off the pending deletes.
        assertTrue(SyncStore.pendingDeletes(ctx).isEmpty())
    }

    @Test fun oneMalformedEntryDoesNotCostTheOtherNotes() {
        val note = NotesStore.create("Список", "")
        val file = File(ctx.filesDir, "notes.json")
        // The file stays valid JSON, but its last element is now a bare string and not a note
        // object.
        file.writeText(file.readText().trimEnd(']') + ",\"обрыв\"]") // an entry cut short by a partial write
        reloadNotesStore(ctx)
        // Creating a note after the reload writes the file again. The second reload then checks
        // that the rewritten file still holds the first note.
        NotesStore.create("Ещё", "")
        reloadNotesStore(ctx)
        assertEquals("Список", NotesStore.get(note.id)?.title)
    }

    @Test fun aCardRetypedAsATaskStaysATaskWhateverItsOtherItems() {
        val due = System.currentTimeMillis() + 3_600_000L
        val note = NotesStore.add(Note(NotesStore.newId(), "Дела", "", 1_000, items = listOf(
            NoteItem(id = "a", kind = NoteCategory.TASK, text = "Купить торт", dueAt = due),
            NoteItem(id = "b", kind = NoteCategory.EVENT, text = "Созвон", dueAt = due + 3_600_000L))))
        // With one task item and one event item, the card's derived category is EVENT, before the
        // explicit retype below.
        assertEquals(NoteCategory.EVENT, note.category)
        NotesStore.update(note.id) { it.copy(category = NoteCategory.TASK) }
        assertEquals(NoteCategory.TASK, NotesStore.get(note.id)!!.category)
    }

    @Test fun foldersAreCreatedRenamedWithTheirNotesAndDeleted() {
        val color = FolderColor.entries[0]
        NotesStore.createFolder("Дом", color, autoSort = false)
        // A name that matches an existing folder once spaces are trimmed is refused with null.
        assertNull(NotesStore.createFolder(" Дом ", color, autoSort = false))
        val note = NotesStore.create("Забор", "")
        NotesStore.moveToFolder(listOf(note.id), "Дом")
        assertTrue(NotesStore.updateFolder("Дом", "Дача", color, autoSort = false))
        reloadNotesStore(ctx)
        assertEquals(listOf("Дача"), NotesStore.folders())
        assertEquals("Дача", NotesStore.get(note.id)!!.folder)

        val uuid = NotesStore.folder("Дача")!!.uuid
        NotesStore.deleteFolder("Дача")
        assertNull(NotesStore.get(note.id)!!.folder)
        // Deleting a folder clears it from its notes and queues the folder's uuid for deletion on
        // the server.
        assertEquals(setOf(uuid), SyncStore.pendingFolderDeletes(ctx))
    }

    @Test fun serverCopiesNeverOverwriteUnsentEdits() {
        val note = NotesStore.create("Идея", "")
        NotesStore.markSynced(note.uuid, 5, note.updatedAt + 1) // an older copy went out
        assertTrue(NotesStore.get(note.id)!!.dirty)
        // While the note is still dirty, applyRemote leaves the local body untouched.
        NotesStore.applyRemote(note.uuid) { it!!.copy(body = "с сервера") }
        assertEquals("", NotesStore.get(note.id)!!.body)

        // Once the note is marked synced at its current updatedAt, the next remote copy is applied
        // together with its revision.
        NotesStore.markSynced(note.uuid, 6, NotesStore.get(note.id)!!.updatedAt)
        NotesStore.applyRemote(note.uuid) { it!!.copy(body = "с сервера", revision = 7) }
        assertEquals("с сервера" to 7L, NotesStore.get(note.id)!!.let { it.body to it.revision })
    }
}
