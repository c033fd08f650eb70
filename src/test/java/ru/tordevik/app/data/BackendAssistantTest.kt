/*
 * Runs BackendAssistant.ask against a backend server started for each test, after consent is
 * accepted and NotesStore is reloaded. One case syncs two notes and expects the answer to cite
 * only the relevant one. The other asks about a note that was never synced and expects an
 * AssistantUnavailable with a fixed message.
 */
package ru.tordevik.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.sync.SyncEngine
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class BackendAssistantTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
        reloadNotesStore(ctx)
    }

    @After fun down() = server.close()

    private fun note(title: String, body: String) =
        NotesStore.add(Note(NotesStore.newId(), title, body, System.currentTimeMillis(), titleSource = "user"))

    @Test fun askAnswersFromSyncedNotesCitingThem() {
        val keys = note("Дача", "Ключи от дачи у соседки Нины. Забрать в субботу.")
        note("Покупки", "Молоко, хлеб")
        // The sync runs before the question because the answer is expected to cite the synced note
        // by its uuid.
        SyncEngine.run(ctx)

        val answer = BackendAssistant.ask(ctx, "Где ключи от дачи?", null)

        assertEquals(listOf(keys.uuid to "Дача"), answer.sources.map { it.noteUuid to it.title })
        assertTrue(answer.text, "Ключи от дачи у соседки Нины." in answer.text)
    }

    @Test fun askAboutANoteNotYetOnTheServerSaysSo() {
        val local = note("Черновик", "ещё не отправлен")
        val e = assertThrows(AssistantUnavailable::class.java) {
            // The scope names only the local note, with similar off and an empty history.
            // SyncEngine has not run in this case, so that note is not on the server.
            BackendAssistant.ask(ctx, "О чём она?", AskScope(local.uuid, similar = false, history = emptyList()))
        }
        assertEquals("Заметка ещё не дошла до сервера. Подожди немного и повтори", e.message)
    }
}
