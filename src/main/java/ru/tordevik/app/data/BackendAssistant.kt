/*
 * Sends a question to the server's /v1/ask endpoint and turns the JSON reply into an
 * AssistantAnswer with the notes it cited. The request carries the question and, when a scope is
 * given, the note id, the similar flag and the recent chat turns. API errors, network failures and
 * a null reply are each turned into AssistantUnavailable with a user-facing message.
 */
package ru.tordevik.app.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.ApiException

/** Assistant backed by the server: an answer plus the notes it cited. */
object BackendAssistant : Assistant {

    override fun ask(
        context: Context,
        question: String,
        scope: AskScope?,
    ): AssistantAnswer {
        val body = JSONObject().put("question", question.take(Assistant.MAX_QUESTION))
        if (scope != null) {
            body.put("note_id", scope.noteUuid).put("similar", scope.similar)
            // takeLast keeps only the newest turns, so a scope with 10 turns sends its last 6,
            // each cut to HISTORY_CHARS characters.
            val hist =
                scope.history.takeLast(HISTORY).map { m ->
                    JSONObject()
                        .put("from_user", m.fromUser)
                        .put("text", m.text.take(HISTORY_CHARS))
                }
            body.put("history", JSONArray(hist))
        }
        val json =
            try {
                ApiClient.post(context, "/v1/ask", body, false)
            } catch (e: ApiException) {
                // Error codes are checked before statuses, so a 429 with code ai_daily_limit gets
                // the daily-limit message rather than the rate-limit one.
                throw AssistantUnavailable(
                    when {
                        e.code == "ai_daily_limit" ->
                            "Лимит ИИ на сегодня исчерпан — он обновится в полночь"
                        e.code == "note_not_found" ->
                            "Заметка ещё не дошла до сервера. Подожди немного и повтори"
                        e.status == 429 -> "Слишком много вопросов подряд. Попробуй через несколько минут"
                        e.status == 404 || e.status == 403 -> "Чат пока недоступен — скоро включим"
                        e.status >= 500 -> "Ассистент сейчас не отвечает. Попробуй позже"
                        else -> "Не получилось задать вопрос. Попробуй ещё раз"
                    },
                )
            } catch (e: IOException) {
                throw AssistantUnavailable("Нет связи с сервером. Проверь интернет и попробуй ещё раз")
            }
                ?: throw AssistantUnavailable("Пустой ответ сервера. Попробуй ещё раз")
        // With no sources array the range below is empty, so the !! there only runs when sjson is
        // non-null.
        val sjson = json.optJSONArray("sources")
        return AssistantAnswer(
            text = json.optString("answer").trim(),
            sources =
                (0 until (sjson?.length() ?: 0)).map { i ->
                    sjson!!.getJSONObject(i).let {
                        ChatSource(
                            noteUuid = it.optString("note_id"),
                            title = it.optString("title"),
                            snippet = it.optString("snippet"),
                        )
                    }
                },
        )
    }

    /** Number of recent turns sent as `history`. */
    private const val HISTORY = 6

    /** Each history turn's text is cut to this many characters. */
    private const val HISTORY_CHARS = 1500
}
