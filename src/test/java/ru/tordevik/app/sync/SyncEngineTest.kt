/*
 * Runs SyncEngine against a backend started for each test, covering pushes, pulls, deletions in
 * both directions and a uuid the server already holds. The note helper adds a note with a fresh
 * local id and a user title source, optionally under a forced uuid. otherPhone posts change
 * entries to /v1/sync with a device token. In each test a first run pushes the local notes;
 * signInWith follows, and its userId is what server.notes is queried by. Later runs pull what
 * otherPhone sent.
 */
package ru.tordevik.app.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.api.AuthStore
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.reloadNotesStore
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SyncEngineTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
        reloadNotesStore(ctx)
    }

    @After fun down() = server.close()

    /**
     * copy is applied only when a uuid is given, so the conflict test can reuse an id already on
     * the server.
     */
    private fun note(title: String, body: String, uuid: String? = null) = NotesStore.add(
        Note(NotesStore.newId(), title, body, System.currentTimeMillis(), titleSource = "user")
            .let { if (uuid == null) it else it.copy(uuid = uuid) },
    )

    /** The same person's other phone sends [notes] and [folders] as POST /v1/sync entries. */
    private fun otherPhone(token: String, notes: List<JSONObject> = emptyList(), folders: List<JSONObject> = emptyList()) =
        server.call("POST", "/v1/sync", JSONObject().put("notes", JSONArray(notes)).put("folders", JSONArray(folders)), token)!!

    @Test fun newNoteIsPushedAndAnotherPhonesChangeIsPulledAndApplied() {
        NotesStore.createFolder("Дом", FolderColor.entries[0], autoSort = false)
        val mine = note("Покупки", "молоко")
        // Filing the note into Дом makes the push carry a folder_id equal to the folder's uuid.
        NotesStore.moveToFolder(listOf(mine.id), "Дом")
        SyncEngine.run(ctx)
        AuthStore.signInWith(ctx, AuthStore.Provider.VK, "vk:anna")
        val pushed = server.notes(AuthStore.userId(ctx)!!).single()
        val folderId = NotesStore.folder("Дом")!!.uuid
        assertEquals(listOf(mine.uuid, "молоко", folderId),
            listOf(pushed.getString("id"), pushed.getString("body"), pushed.getString("folder_id")))

        // The remote edit names the revision it was based on, read from the pushed note, and
        // changes only the body. The same call renames the folder by its uuid.
        otherPhone(server.device("vk:anna"),
            notes = listOf(JSONObject().put("id", mine.uuid).put("base_revision", pushed.getLong("revision"))
                .put("fields", JSONObject().put("body", "молоко и хлеб"))),
            folders = listOf(JSONObject().put("id", folderId).put("fields", JSONObject().put("name", "Дача"))))
        SyncEngine.run(ctx)

        val pulled = NotesStore.byUuid(mine.uuid)!!
        assertEquals("молоко и хлеб", pulled.body)
        // A pulled change leaves the note clean, so the next run has nothing to push back.
        assertFalse(pulled.dirty)
        assertEquals(listOf("Дача"), NotesStore.folders())
        // The note's folder shows the new name as well.
        assertEquals("Дача", pulled.folder)
    }

    @Test fun deletionsTravelBothWays() {
        val gone = note("Старое", "удалить здесь")
        val other = note("Другое", "удалят там")
        SyncEngine.run(ctx)
        AuthStore.signInWith(ctx, AuthStore.Provider.YANDEX, "yandex:ivan")

        // Removed locally after the first push, so the next run must send the deletion. Meanwhile
        // the other phone deletes the second note on the server.
        NotesStore.remove(gone.id)
        otherPhone(server.device("yandex:ivan"), notes = listOf(JSONObject().put("id", other.uuid).put("deleted", true)))
        SyncEngine.run(ctx)

        assertEquals(emptyList<Any>(), server.notes(AuthStore.userId(ctx)!!))
        assertNull(NotesStore.byUuid(other.uuid))
        // Once the server has taken the deletion, no pending delete is left.
        assertEquals(emptySet<String>(), SyncStore.pendingDeletes(ctx))
    }

    @Test fun noteWhoseIdIsTakenGetsANewOneAndIsSentUnderIt() {
        // The other phone creates a note under this fixed id first, so the local note added with
        // the same uuid collides with it.
        val taken = "00000000-0000-4000-8000-000000000001"
        otherPhone(server.device(), notes = listOf(JSONObject().put("id", taken)
            .put("fields", JSONObject().put("title", "чужая").put("body", "чужая"))))
        note("Своя", "своя", uuid = taken)

        SyncEngine.run(ctx) // rejected: id_unavailable
        // This run sends the note again under the new uuid it was given after the rejection.
        SyncEngine.run(ctx)

        val mine = NotesStore.notes.single()
        assertNotEquals(taken, mine.uuid)
        assertFalse(mine.dirty)
        // The list for this user holds the note only under its new uuid.
        assertEquals(listOf(mine.uuid), server.notes(AuthStore.userId(ctx)!!).map { it.getString("id") })
    }
}
