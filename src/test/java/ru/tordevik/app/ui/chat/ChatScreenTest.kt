/*
 * Tests the chat screen and its session against the backend. A question asked while the ask limit
 * is zero ends with Повторить. Raising the limit and retrying yields an answer citing the synced
 * note, and tapping that source opens the note. Two more tests use ChatStore and ChatSession
 * directly: clear and clearAll empty the very list returned by messages, and two retries while a
 * request is pending produce one answer.
 */
package ru.tordevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.ChatMessage
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.ChatThread
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.sync.SyncEngine
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.screenRules
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ChatScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)

    /**
     * Polls for up to ten seconds for any node containing the text, since answers arrive
     * asynchronously.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun questionGetsAnAnswerWithASourceAndRetryWorksAfterAFailure() = BackendStandIn.startForApp().use { backend ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Clearing the general thread keeps earlier messages out of the screen.
        ChatStore.clear(ChatThread.General)
        val note = NotesStore.add(Note(NotesStore.newId(), "Дача", "[Посадить рассаду томатов в мае](https://example.org/dacha)", 1_000))
        LegalConsent.accept(context)
        // The note is synced first, so the backend holds it to search and cite.
        SyncEngine.run(context)
        // With the limit at zero the first question fails, which brings up Повторить.
        backend.askLimit = 0
        val opened = mutableListOf<Note>()
        compose.setContent {
            val scope = rememberCoroutineScope()
            // The session is remembered with the composition's scope, so recomposition does not
            // start a new one.
            TestHost { ChatScreen(remember { ChatSession(context, scope) }, {}, { opened += it }) }
        }
        compose.onNode(hasSetTextAction()).performTextInput("Когда сажать рассаду?")
        compose.onNodeWithContentDescription("Спросить").performClick()
        waitFor("Повторить")

        backend.askLimit = 50
        compose.onNodeWithText("Повторить").performClick()
        waitFor("Вот что есть в заметках")
        compose.onNodeWithText("Повторить").assertDoesNotExist()
        // Дача is the cited source; clicking it passes the note to the callback, matched by uuid.
        compose.onNodeWithText("Дача").performClick()
        assertEquals(listOf(note.uuid), opened.map { it.uuid })
    }

    @Test
    fun clearingEmptiesTheListTheScreenHolds() {
        // held is the list taken before any change; the checks show that clear and clearAll empty
        // that same list rather than replacing it.
        val held = ChatStore.messages(ChatThread.General)
        ChatStore.add(ChatThread.General, ChatMessage(true, "Что купить?", 1))
        ChatStore.clear(ChatThread.General)
        assertEquals(0, held.size)
        ChatStore.add(ChatThread.General, ChatMessage(true, "А на ужин?", 2))
        ChatStore.clearAll()
        assertEquals(0, held.size)
    }

    @Test
    fun retryWhileAnAnswerIsPendingAsksOnce() = BackendStandIn.startForApp().use {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LegalConsent.accept(context)
        ChatStore.clear(ChatThread.General)
        ChatStore.add(ChatThread.General, ChatMessage(true, "Когда сажать рассаду?", 1))
        val job = SupervisorJob()
        // Dispatchers.Unconfined runs launched work on the calling thread up to its first
        // suspension, so the second retry comes while the first is still waiting. The
        // SupervisorJob collects the children that are joined below.
        val session = ChatSession(context, CoroutineScope(job + Dispatchers.Unconfined))
        session.retry()
        session.retry()
        runBlocking { job.children.toList().joinAll() }
        // One user question followed by one reply, fromUser true then false, so the second retry
        // added nothing.
        assertEquals(listOf(true, false), ChatStore.messages(ChatThread.General).map { it.fromUser })
    }
}
