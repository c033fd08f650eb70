package ru.tordevik.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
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

    @Before fun up() = reloadNotesStore(ctx)

    @Test fun noteCreatedEditedDetachedAndRestoredSurvivesAReload() {
        val note = NotesStore.create("Список", "")
        NotesStore.update(note.id) { it.copy(body = "молоко", tags = listOf("дом")) }
        reloadNotesStore(ctx)
        val edited = NotesStore.get(note.id)!!
        assertEquals(listOf("молоко", "user"), listOf(edited.body, edited.tagsSource))

        val detached = NotesStore.detach(note.id)!!
        reloadNotesStore(ctx)
        assertNull(NotesStore.get(note.id))
        assertEquals(setOf(note.uuid), SyncStore.pendingDeletes(ctx))

        NotesStore.restore(detached)
        reloadNotesStore(ctx)
        assertEquals("молоко", NotesStore.get(note.id)!!.body)
        assertTrue(SyncStore.pendingDeletes(ctx).isEmpty())
    }

    @Test fun foldersAreCreatedRenamedWithTheirNotesAndDeleted() {
        val color = FolderColor.entries[0]
        NotesStore.createFolder("Дом", color, autoSort = false)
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
        assertEquals(setOf(uuid), SyncStore.pendingFolderDeletes(ctx))
    }

    @Test fun serverCopiesNeverOverwriteUnsentEdits() {
        val note = NotesStore.create("Идея", "")
        NotesStore.markSynced(note.uuid, 5, note.updatedAt + 1) // an older copy went out
        assertTrue(NotesStore.get(note.id)!!.dirty)
        NotesStore.applyRemote(note.uuid) { it!!.copy(body = "с сервера") }
        assertEquals("", NotesStore.get(note.id)!!.body)

        NotesStore.markSynced(note.uuid, 6, NotesStore.get(note.id)!!.updatedAt)
        NotesStore.applyRemote(note.uuid) { it!!.copy(body = "с сервера", revision = 7) }
        assertEquals("с сервера" to 7L, NotesStore.get(note.id)!!.let { it.body to it.revision })
    }
}
