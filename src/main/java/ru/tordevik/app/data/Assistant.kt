package ru.tordevik.app.data

import android.content.Context
import org.json.JSONException

/**
 * The AI chat boundary. [current] defaults to [BackendAssistant].
 */
interface Assistant {
    /**
     * Answer [question], optionally narrowed by [scope].
     */
    @Throws(AssistantUnavailable::class, JSONException::class)
    fun ask(context: Context, question: String, scope: AskScope? = null): AssistantAnswer

    companion object {
        /** Upper limit for a question. */
        const val MAX_QUESTION = 500

        /**
         * This is global and mutable, and every caller sees whatever was last assigned.
         */
        var current: Assistant = BackendAssistant
    }
}
