/*
 * Holds chat messages in memory as observable Compose lists, one per thread key, and mirrors the
 * whole map to a JSON file in app storage. init must run first to set the file and load it; before
 * that, reads and writes stay in memory and save does nothing. Each add, clear or clearAll call
 * rewrites the entire file. Lists are handed out by reference and changed in place, so a screen
 * holding one sees later changes.
 */
package ru.tordevik.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Хранилище чатов — по веткам [ChatThread]: общая и своя под каждую
 * заметку. Переживает перезапуск приложения.
 */
object ChatStore {
    /**
     * Keys come from ChatThread.key: "general" or the decimal note id (note 42 gives "42"). The
     * same strings become the top-level JSON names.
     */
    private val threads = mutableMapOf<String, SnapshotStateList<ChatMessage>>()
    private var file: File? = null

    fun init(context: Context) {
        // Later calls return here, so the file is read once per process and cannot overwrite
        // messages added since.
        if (file != null) return
        file = File(context.filesDir, "chats.json")
        load()
    }

    /**
     * Creates an empty list on first request without saving; it reaches the file as an empty array
     * at the next save.
     */
    fun messages(thread: ChatThread): SnapshotStateList<ChatMessage> =
        threads.getOrPut(thread.key) { mutableStateListOf() }

    fun add(thread: ChatThread, message: ChatMessage) {
        messages(thread).add(message)
        save()
    }

    fun clear(thread: ChatThread) {
        // Emptied in place, so a screen holding the list sees it; skips the write when the thread
        // had no entry.
        threads[thread.key]?.let { it.clear(); save() }
    }

    /** Очистить вообще все диалоги (по всем веткам). */
    fun clearAll() {
        // Lists are emptied rather than removed, so held references stay valid and every key is
        // still written, as an empty array.
        threads.values.forEach { it.clear() }
        save()
    }

    // Те же методы по id заметки.
    fun messages(noteId: Long): SnapshotStateList<ChatMessage> = messages(ChatThread.OfNote(noteId))
    /**
     * Stamps the message with wall-clock milliseconds and attaches no sources.
     */
    fun add(noteId: Long, fromUser: Boolean, text: String) =
        add(ChatThread.OfNote(noteId), ChatMessage(fromUser, text, System.currentTimeMillis()))
    fun clear(noteId: Long) = clear(ChatThread.OfNote(noteId))

    private fun load() {
        val f = file ?: return
        if (!f.exists()) return
        // A parse error is swallowed: threads read before it stay loaded and the rest are skipped.
        // Missing fields default to false, an empty string and 0.
        runCatching {
            val root = JSONObject(f.readText())
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // A key whose value is not an array is skipped.
                val arr = root.optJSONArray(key) ?: continue
                val list = mutableStateListOf<ChatMessage>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Absent sources give an empty list; the `!!` below runs only when the length
                    // is above zero, so srcs is non-null there.
                    val srcs = o.optJSONArray("sources")
                    list.add(
                        ChatMessage(
                            fromUser = o.optBoolean("fromUser"),
                            text = o.optString("text"),
                            createdAt = o.optLong("createdAt"),
                            sources = (0 until (srcs?.length() ?: 0)).map { j ->
                                val s = srcs!!.getJSONObject(j)
                                ChatSource(
                                    s.optString("noteUuid"),
                                    s.optString("title"),
                                    s.optString("snippet"),
                                )
                            },
                        )
                    )
                }
                // Replaces any list already stored under this key.
                threads[key] = list
            }
        }
    }

    private fun save() {
        val f = file ?: return
        val root = JSONObject()
        for ((key, msgs) in threads) {
            val arr = JSONArray()
            for (m in msgs) {
                arr.put(
                    JSONObject().apply {
                        put("fromUser", m.fromUser)
                        put("text", m.text)
                        put("createdAt", m.createdAt)
                        // The key is omitted when there are no sources, which load reads back as
                        // an empty list.
                        if (m.sources.isNotEmpty()) {
                            put(
                                "sources",
                                JSONArray().apply {
                                    m.sources.forEach { s ->
                                        put(
                                            JSONObject()
                                                .put("noteUuid", s.noteUuid)
                                                .put("title", s.title)
                                                .put("snippet", s.snippet),
                                        )
                                    }
                                },
                            )
                        }
                    }
                )
            }
            root.put(key, arr)
        }
        // Writing to a sibling .tmp file and renaming it over the target keeps the old file intact
        // if writing stops partway. If the rename fails, the file is written directly. Errors are
        // swallowed, so disk can lag memory until a later save succeeds.
        runCatching {
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(root.toString())
            if (!tmp.renameTo(f)) {
                f.writeText(root.toString())
                tmp.delete()
            }
        }
    }
}
