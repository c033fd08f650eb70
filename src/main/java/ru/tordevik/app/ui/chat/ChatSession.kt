package ru.tordevik.app.ui.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.tordevik.app.data.AskScope
import ru.tordevik.app.data.Assistant
import ru.tordevik.app.data.AssistantUnavailable
import ru.tordevik.app.data.ChatMessage
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.ChatThread
import ru.tordevik.app.data.NotesStore

/**
 * Сессия одного диалога: переписка, статус «думаю», последняя ошибка и запрос к [Assistant].
 */
class ChatSession(
    private val context: Context,
    private val scope: CoroutineScope,
    private val thread: ChatThread = ChatThread.General,
    // Ассистент берётся заново на каждый запрос, а не один раз при создании сессии.
    private val assistant: () -> Assistant = { Assistant.current },
) {
    // Read from ChatStore on every access, so other writers to the same thread are seen here too.
    val messages get() = ChatStore.messages(thread)
    var pending by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    // «Похожие» — режим контекста в чате по заметке.
    var similar by mutableStateOf(false)

    fun send(question: String) {
        // Trimmed before cutting, so a 600-character question keeps its first 500 characters, and
        // whitespace-only input becomes empty.
        val q = question.trim().take(MAX_LEN)
        // While a reply is pending, new input is dropped and never stored.
        if (q.isEmpty() || pending) return
        // The question is stored before the request, which is why note history later drops the
        // last message.
        ChatStore.add(thread, ChatMessage(true, q, System.currentTimeMillis()))
        request(q)
    }

    /** Повторить последний вопрос, если последнее сообщение в переписке — от пользователя. */
    fun retry() {
        // Does nothing while a reply is pending, on an empty chat or when the assistant spoke last;
        // the question is not re-added.
        val last = messages.lastOrNull()?.takeIf { it.fromUser && !pending } ?: return
        request(last.text)
    }

    fun clear() {
        ChatStore.clear(thread)
        error = null
    }

    private fun request(q: String) {
        pending = true
        error = null
        scope.launch {
            try {
                // В чате заметки контекст — эта заметка, режим «похожие» и переписка без последнего вопроса как история.
                val askScope = (thread as? ChatThread.OfNote)?.let {
                    // A deleted note ends up as an AssistantUnavailable error instead of a reply.
                    val note = NotesStore.getById(it.noteId)
                        ?: throw AssistantUnavailable("\u0417\u0430\u043c\u0435\u0442\u043a\u0430 \u0443\u0434\u0430\u043b\u0435\u043d\u0430")
                    AskScope(note.uuid, similar, messages.dropLast(1).toList())
                }
                // Ответ ассистента ждём на IO, а не на UI-потоке.
                val answer = withContext(Dispatchers.IO) { assistant().ask(context, q, askScope) }
                // A blank answer gets fallback text so no empty bubble is stored.
                val text = answer.text.ifBlank { "Не нашёл ответа в заметках." }
                ChatStore.add(
                    thread,
                    ChatMessage(false, text, System.currentTimeMillis(), answer.sources),
                )
            } catch (e: AssistantUnavailable) {
                // Only AssistantUnavailable becomes a visible error; other exceptions leave this
                // block.
                error = e.message
            } finally {
                // Runs on success, error or cancellation, so sending is never left locked.
                pending = false
            }
        }
    }

    companion object {
        // Верхний предел длины вопроса, лишнее обрезается.
        private const val MAX_LEN = 500
    }
}
