/*
 * Defines the stored note record and its JSON form, which turns a Note into a JSONObject and back.
 * toJson writes the current field set, while fromJson also reads older records: it moves body text
 * from `text`, takes the kind from `source` when `kind` is missing, infers the source of folder,
 * tags and due date, and converts task or event notes without `items` through migrateToItems.
 * Nullable strings, enums and arrays are read through private helpers that turn missing, empty or
 * unknown values into null or defaults. A note written by toJson always has `items`, so reading it
 * back never migrates it again.
 */
package ru.tordevik.app.data

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Универсальная заметка личного хранилища.
 *
 * [category] отсутствует (null) у «обычных» заметок — это допустимое состояние.
 */
data class Note(
    /** Локальный id. */
    val id: Long,
    val title: String,
    val body: String,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val kind: NoteKind = NoteKind.TEXT,
    val category: NoteCategory? = null,
    val source: CaptureSource = CaptureSource.APP,

    // — Голос —
    /** Путь к файлу записи. */
    val audioPath: String? = null,
    val durationMs: Long = 0L,

    // — Фото —
    /** Путь к изображению. */
    val imagePath: String? = null,

    // — Голосовая расшифровка —
    /** Полная расшифровка. */
    val voiceVerbatim: String? = null,
    /** Сжатая расшифровка. */
    val voiceDigest: String? = null,
    val digestDecided: Boolean = false,
    val transcriptionStatus: TranscriptionStatus = TranscriptionStatus.DONE,

    // — Синхронизация —
    val sync: SyncStatus = SyncStatus.LOCAL,
    val remoteId: String? = null,

    // — Папка и теги —
    val folder: String? = null,
    val tags: List<String> = emptyList(),

    // — Дедлайн / начало события.
    val dueAt: Long? = null,
    // — Конец события (dueAt = начало).
    val eventEndAt: Long? = null,

    // — Место (текст).
    val place: String? = null,
    // — Напоминание: за сколько минут до dueAt (REMIND_AUTO — по умолчанию,
    //   REMIND_NONE — без напоминания).
    val remindBeforeMin: Int = REMIND_AUTO,
    // — Выполнено.
    val done: Boolean = false,
    // — Таймер дедлайна.
    val timer: Boolean = false,
    val pinned: Boolean = false,
    // — Фрагменты голосовой записи.
    val fragments: List<VoiceFragment> = emptyList(),

    // — UUID заметки; revision — версия с сервера (null — ещё нет).
    val uuid: String = UUID.randomUUID().toString(),
    val revision: Long? = null,
    /** Есть несинхронизированные локальные правки. */
    val dirty: Boolean = true,

    // — Источники полей (ИИ/пользователь) —
    /** Источник поля категории: "ai" | "user" | "corrected" | null. */
    val categorySource: String? = null,
    /** Источник заголовка. */
    val titleSource: String? = null,
    /** Источник папки. */
    val folderSource: String? = null,
    /** Источник тегов. */
    val tagsSource: String? = null,
    /** Источник дедлайна: "ai" | "user". */
    val dueSource: String? = null,
    /** UUID связанного напоминания. */
    val reminderUuid: String? = null,
    /** Дедлайн, предложенный ИИ. */
    val suggestedDueAt: Long? = null,
    /** Статус ИИ-разбора. */
    val aiStatus: String? = null,

    // — Элементы заметки. Записи без items получают один элемент при чтении
    // (см. migrateToItems).
    val items: List<NoteItem> = emptyList(),

    // — Вопрос от ИИ; clearQuestion — флаг снятия вопроса.
    val aiQuestion: AiQuestion? = null,
    val clearQuestion: Boolean = false,

    // — Краткое содержание ИИ-разбора.
    val aiSummary: String? = null,

    // — Повторное обращение к заметке и его источник.
    val revisit: Int? = null,
    val revisitSource: String? = null
) {
    /** Заметка без категории или мысль. */
    fun isPlain(): Boolean = category == null || category == NoteCategory.THOUGHT

    /** Обычная заметка с дедлайном и включённым напоминанием. */
    val hasPlainReminder: Boolean get() = isPlain() && dueAt != null && remindBeforeMin != REMIND_NONE

    /** Файлы заметки: аудио, фото и аудио фрагментов. */
    fun files(): List<String> = listOfNotNull(audioPath, imagePath) +
        fragments.mapNotNull { it.audioPath }

    /** Сериализация в JSON-объект. */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("title", title)
        .put("body", body)
        .put("createdAt", createdAt)
        .put("updatedAt", updatedAt)
        .put("kind", kind.name)
        .apply { category?.let { put("category", it.name) } }
        .put("source", source.name)
        .put("audioPath", audioPath)
        .put("durationMs", durationMs)
        .put("imagePath", imagePath)
        .apply { voiceVerbatim?.let { put("voiceVerbatim", it) } }
        .apply { voiceDigest?.let { put("voiceDigest", it) } }
        .apply { if (digestDecided) put("digestDecided", true) }
        .put("transcriptionStatus", transcriptionStatus.name)
        .put("sync", sync.name)
        .put("remoteId", remoteId)
        .apply { folder?.let { put("folder", it) } }
        .put("tags", JSONArray(tags))
        .apply { dueAt?.let { put("dueAt", it) } }
        .apply { eventEndAt?.let { put("eventEndAt", it) } }
        .apply { place?.let { put("place", it) } }
        .put("remindBeforeMin", remindBeforeMin)
        .put("done", done)
        .put("timer", timer)
        .put("pinned", pinned)
        .apply {
            // The fragments key is written only when there is at least one fragment, so a note
            // without fragments has no `fragments` key in its JSON.
            if (fragments.isNotEmpty()) {
                // Each fragment is serialized by its own toJson and added to the array in list
                // order.
                put("fragments", JSONArray().apply { fragments.forEach { put(it.toJson()) } })
            }
        }
        .put("uuid", uuid)
        .apply { revision?.let { put("revision", it) } }
        .put("dirty", dirty)
        .apply { categorySource?.let { put("categorySource", it) } }
        .apply { titleSource?.let { put("titleSource", it) } }
        .put("folderSource", folderSource ?: JSONObject.NULL)
        .put("tagsSource", tagsSource ?: JSONObject.NULL)
        .apply { dueSource?.let { put("dueSource", it) } }
        .apply { reminderUuid?.let { put("reminderUuid", it) } }
        .apply { suggestedDueAt?.let { put("suggestedDueAt", it) } }
        .apply { aiStatus?.let { put("aiStatus", it) } }
        .put("items", NoteItem.listToJson(items))
        .apply { aiQuestion?.let { put("aiQuestion", it.toJson()) } }
        .apply { if (clearQuestion) put("clearQuestion", true) }
        .apply { aiSummary?.let { put("aiSummary", it) } }
        .apply { revisit?.let { put("revisit", it) } }
        .apply { revisitSource?.let { put("revisitSource", it) } }

    // Holds the reminder sentinels, parsing and the shared helpers. REMIND_AUTO (-2) and
    // REMIND_NONE (-1) are both negative. hasPlainReminder checks only for REMIND_NONE, so the
    // default REMIND_AUTO still counts as a reminder.
    companion object {
        /** Напоминание по умолчанию. */
        const val REMIND_AUTO = -2
        /** Без напоминания. */
        const val REMIND_NONE = -1

        /** Десериализация из JSON-объекта. */
        fun fromJson(o: JSONObject): Note {
            // A record without createdAt gets the current time. The same value then serves as the
            // fallback for id and updatedAt.
            val created = o.optLong("createdAt", System.currentTimeMillis())
            // Совместимость: тело может лежать в поле `text`.
            val bodyStr = if (o.has("body")) o.optString("body", "") else o.optString("text", "")
            // Записи без `kind` могли хранить TEXT/VOICE в `source` — тогда это вид заметки, а источник APP.
            val legacySource = !o.has("kind") && (o.optString("source") == "TEXT" || o.optString("source") == "VOICE")
            // The kind comes from `kind` when that key exists. Otherwise it comes from a legacy
            // TEXT or VOICE `source`. Otherwise it is TEXT. For example, {"source":"VOICE"} gives
            // kind VOICE with source APP.
            val kind = when {
                // An unknown or empty kind name falls back to TEXT through enumOr instead of
                // throwing.
                o.has("kind") -> o.optString("kind").enumOr(NoteKind.TEXT)
                // Only reached when legacySource is true, so the string here is exactly "TEXT" or
                // "VOICE".
                legacySource -> o.optString("source").enumOr(NoteKind.TEXT)
                else -> NoteKind.TEXT
            }
            // For legacy records the `source` value described the kind, so the capture source is
            // reset to APP. Any other missing or unknown source also becomes APP.
            val source = if (legacySource) CaptureSource.APP else o.optString("source").enumOr(CaptureSource.APP)
            // optString returns "" for a missing title, and the empty check below handles that
            // case too.
            var title = o.optString("title", "")
            // A title that is missing or empty is built from the body, so a parsed note never has
            // an empty title.
            if (title.isEmpty()) {
                // A voice note with a blank body gets the fixed voice-note title. Every other note
                // uses the first line of the body, which firstLine shortens to 60 characters.
                title = if (kind == NoteKind.VOICE && bodyStr.isBlank()) "Голосовая заметка" else firstLine(bodyStr)
            }
            // The note is built with fallbacks. Missing booleans become false, except dirty, which
            // defaults to true. A missing uuid is replaced by a new random one on each read. A
            // folder stored as the literal string "null" counts as no folder. A record with a
            // dueAt but no dueSource gets dueSource "user".
            val note = Note(
                id = o.optLong("id", created),
                title = title,
                body = bodyStr,
                createdAt = created,
                updatedAt = o.optLong("updatedAt", created),
                kind = kind,
                category = o.optNullableString("category")
                    ?.let { name -> NoteCategory.entries.firstOrNull { it.name == name } },
                source = source,
                audioPath = o.optNullableString("audioPath"),
                durationMs = o.optLong("durationMs"),
                imagePath = o.optNullableString("imagePath"),
                voiceVerbatim = o.optNullableString("voiceVerbatim"),
                voiceDigest = o.optNullableString("voiceDigest"),
                digestDecided = o.optBoolean("digestDecided", false),
                transcriptionStatus = o.optString("transcriptionStatus").enumOr(TranscriptionStatus.DONE),
                sync = o.optString("sync").enumOr(SyncStatus.LOCAL),
                remoteId = o.optNullableString("remoteId"),
                folder = o.optNullableString("folder").takeIf { it != "null" },
                tags = o.optJSONArray("tags").toStringList(),
                dueAt = if (o.has("dueAt") && !o.isNull("dueAt")) o.optLong("dueAt") else null,
                eventEndAt = if (o.has("eventEndAt") && !o.isNull("eventEndAt")) o.optLong("eventEndAt") else null,
                place = o.optNullableString("place"),
                remindBeforeMin = o.optInt("remindBeforeMin", REMIND_AUTO),
                done = o.optBoolean("done", false),
                timer = o.optBoolean("timer", false),
                pinned = o.optBoolean("pinned", false),
                fragments = VoiceFragment.listFromJson(o.optJSONArray("fragments")),
                uuid = o.optNullableString("uuid") ?: UUID.randomUUID().toString(),
                revision = if (o.has("revision") && !o.isNull("revision")) o.optLong("revision") else null,
                dirty = o.optBoolean("dirty", true),   // неизвестно — считаем локальным
                categorySource = o.optNullableString("categorySource"),
                titleSource = o.optNullableString("titleSource"),
                // Без поля источника: заданная папка или непустые теги считаются
                // выбранными пользователем.
                folderSource = if (o.has("folderSource")) o.optNullableString("folderSource")
                    else o.optNullableString("folder")?.takeIf { it != "null" }?.let { "user" },
                tagsSource = if (o.has("tagsSource")) o.optNullableString("tagsSource")
                    else o.optJSONArray("tags").takeIf { a -> a != null && a.length() > 0 }?.let { "user" },
                dueSource = o.optNullableString("dueSource")
                    ?: if (o.has("dueAt") && !o.isNull("dueAt")) "user" else null,
                reminderUuid = o.optNullableString("reminderUuid"),
                suggestedDueAt = if (o.has("suggestedDueAt") && !o.isNull("suggestedDueAt")) o.optLong("suggestedDueAt") else null,
                aiStatus = o.optNullableString("aiStatus"),
                items = NoteItem.listFromApi(o.optJSONArray("items")),
                aiQuestion = AiQuestion.fromApi(o.optJSONObject("aiQuestion")),
                clearQuestion = o.optBoolean("clearQuestion", false),
                aiSummary = o.optNullableString("aiSummary"),
                revisit = if (o.has("revisit") && !o.isNull("revisit")) o.optInt("revisit") else null,
                revisitSource = o.optNullableString("revisitSource")
            )
            // Записи без items переводятся на items при чтении.
            return if (o.has("items")) note else migrateToItems(note)
        }

        /** Переносит задачу/событие в единственный элемент items. */
        private fun migrateToItems(n: Note): Note {
            // Only TASK and EVENT notes are migrated. Notes in any other category, or with no
            // category, are returned unchanged and keep an empty items list.
            val cat = n.category?.takeIf { it == NoteCategory.TASK || it == NoteCategory.EVENT }
                ?: return n
            // When NoteItems.canBecomeItem rejects the note, it is returned as it is, still
            // without items.
            if (!NoteItems.canBecomeItem(n)) return n
            // The item is marked "ai" when dueSource is "ai", or when there is neither a dueAt nor
            // a categorySource. Otherwise it is "user". For example, dueAt = null with
            // categorySource = null gives "ai", and dueAt set with dueSource "user" gives "user".
            val src = if (n.dueSource == "ai" || (n.dueAt == null && n.categorySource == null)) "ai" else "user"
            // The item is built from the note's own fields and category. Its remindBeforeMin is
            // then set to null on the copy.
            val item = NoteItems.fromFields(n, cat, src).copy(remindBeforeMin = null)
            // The single-item note goes through NoteItems.project, and that result is what
            // fromJson returns.
            return NoteItems.project(n.copy(items = listOf(item)))
        }

        /** Источник поля — пользователь ("user" или "corrected"). */
        fun byPerson(source: String?): Boolean = source == "user" || source == "corrected"

        /**
         * Builds a display title from free text. It is used by fromJson when a record has no
         * title.
         */
        fun firstLine(text: String): String {
            // The text is trimmed and passed through NoteFormat.plain before it is split. The
            // first line is then trimmed again, and empty text gives "".
            val first = NoteFormat.plain(text.trim()).lineSequence().firstOrNull()?.trim().orEmpty()
            // Three cases: an empty first line, a first line too long to keep, or a first line
            // that is kept as it is.
            return when {
                // Blank text, or text whose first line is blank after trimming, gets the fixed
                // default title.
                first.isEmpty() -> "Заметка"
                // Lines longer than 60 characters are cut to 60 and end with an ellipsis. A
                // 75-character line therefore becomes 61 characters.
                first.length > 60 -> first.take(60) + "…"
                else -> first
            }
        }

        /**
         * enumValueOf throws on a name that matches no constant, and runCatching turns that into
         * the default. This covers unknown names and the "" that optString returns for a missing
         * key.
         */
        private inline fun <reified T : Enum<T>> String.enumOr(default: T): T =
            runCatching { enumValueOf<T>(this) }.getOrDefault(default)

        /** JSON-null и пустая строка дают null. */
        private fun JSONObject.optNullableString(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

        /**
         * Reads a JSON array as a list of strings, used for `tags`.
         */
        private fun org.json.JSONArray?.toStringList(): List<String> {
            // A missing or non-array `tags` value gives an empty list.
            if (this == null) return emptyList()
            // Elements are read with optString in array order, and empty strings are dropped. For
            // example, ["a","","b"] becomes [a, b].
            return (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
        }
    }
}
