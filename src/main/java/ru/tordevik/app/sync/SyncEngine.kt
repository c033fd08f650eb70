/*
 * Runs one two-way sync pass against the server. First it clears local sync state when the
 * signed-in account differs from the one stored in SyncStore. Then it pushes dirty notes, pending
 * deletes and restores, folders, reminders and closed edit sessions in batches, uploads media
 * through MediaSync, and pulls server changes page by page from a stored cursor. Server replies
 * update NotesStore and SyncStore: accepted items are marked synced, and rejected notes get a new
 * uuid or are marked rejected. Pulled notes are merged into local copies by fromServer.
 */
package ru.tordevik.app.sync

import android.content.Context
import android.util.Log
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.AuthStore
import ru.tordevik.app.data.AiQuestion
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.data.Folder
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.NoteKind
import ru.tordevik.app.data.NotesStore

/**
 * Двусторонняя синхронизация с сервером.
 *
 * Порядок: push локальных изменений → загрузка захваченных медиа → pull изменений с сервера.
 */
object SyncEngine {

    /**
     * Tag for every log line written by this object.
     */
    private const val TAG = "SyncEngine"

    /** Заголовки-заглушки, которые ставятся автоматически. */
    private val PLACEHOLDER_TITLE = Regex("Голосовая заметка|Запись \\d+|Заметка")

    /**
     * pushed counts the note and folder entries sent, not the ones the server accepted; pulled
     * counts pulled note entries, deletions included; nextSyncIn comes from the last pulled page.
     */
    data class Result(val pushed: Int, val pulled: Int, val uploaded: Int, val mediaWaiting: Boolean, val nextSyncIn: Int?)

    // один sync за раз
    @Synchronized
    fun run(context: Context): Result {
        NotesStore.init(context)
        AuthStore.accessToken(context)
        // A missing user id aborts the sync with an exception before anything is sent.
        val userId = AuthStore.userId(context)
            ?: throw IllegalStateException("нет аккаунта после входа")
        // When the stored sync owner differs from the current account, revisions and the cursor
        // are cleared, so this run pushes and pulls as if syncing for the first time.
        if (SyncStore.userId(context) != userId) {
            Log.i(TAG, "синхронизация с нуля для аккаунта $userId")
            NotesStore.resetSyncState()
            SyncStore.reset(context, userId)
        }
        // Any exception from push, upload or pull propagates, so lastSyncAt is written only after
        // all three complete.
        val pushed = push(context)
        val upload = MediaSync.upload(context)
        val pulled = pull(context)
        SyncStore.setLastSyncAt(context, System.currentTimeMillis())
        return Result(pushed, pulled.count, upload.sent, upload.waiting, pulled.nextSyncIn)
    }

    private fun push(context: Context): Int {
        val dirty = NotesStore.dirtyNotes()
        val restores = SyncStore.pendingRestores(context)
        val deletes = SyncStore.pendingDeletes(context)
        val folderChanges = NotesStore.dirtyFolders()
        val folderDeletes = SyncStore.pendingFolderDeletes(context)
        // закрытые сессии редактирования уходят с `editing:false`
        val closing = EditSessions.closedSnapshot()
        val dirtyIds = dirty.mapTo(HashSet()) { it.uuid }
        // A closed session for a note that is not dirty gets a bare entry with empty fields and
        // editing false. This happens only if the note already has a server revision; otherwise it
        // is dropped.
        val closingOnly = closing
            .filter { it !in dirtyIds && NotesStore.byUuid(it)?.revision != null }
            .map { JSONObject().put("id", it).put("fields", JSONObject()).put("editing", false) }
        // Entries are ordered as dirty notes, then deletes, then editing-only entries, and that
        // order decides which batch each lands in. A note that was never synced has no revision,
        // so its base_revision is omitted.
        val noteChanges = dirty.map {
            JSONObject().apply {
                put("id", it.uuid)
                // базовая ревизия — последняя принятая сервером
                it.revision?.let { rev -> put("base_revision", rev) }
                put("fields", fields(it))
                // возврат из корзины
                if (it.uuid in restores) put("deleted", false)
                // editing — только если есть что сказать; null значит «не трогаем»
                pushEditing(closing, it.uuid)?.let { v -> put("editing", v) }
            }
        } +
            deletes.map { JSONObject().put("id", it).put("deleted", true) } +
            closingOnly
        val folderChangePairs = folderChanges.map {
            JSONObject().put("id", it.uuid).put("fields", folderFields(it))
        }
        val folderDeletePairs = folderDeletes
            .map { JSONObject().put("id", it).put("deleted", true) }
        val foldersPayload = folderChangePairs + folderDeletePairs
        // Reminders are derived only from dirty notes, so they are empty whenever no note is
        // dirty.
        val remindersPayload = dirty.mapNotNull { dueReminder(it) }
        // With nothing to send, no request is made, but closed sessions are still acknowledged so
        // they are not resent.
        if (noteChanges.isEmpty() && foldersPayload.isEmpty()) {
            EditSessions.closedSent(closing)
            return 0
        }
        // The updatedAt captured before sending is what markSynced receives for each accepted
        // note.
        val updatedAtByUuid = dirty.associate { it.uuid to it.updatedAt }
        val folderByUuid = folderChanges.associateBy { it.uuid }
        // хотя бы одна пачка, чтобы папки ушли и без заметок
        val chunks = noteChanges.chunked(BATCH).ifEmpty { listOf(emptyList()) }
        chunks.forEachIndexed { index, chunk ->
            val body = JSONObject()
                .put("notes", JSONArray(chunk))
            // папки — только с первой пачкой, сроки — только с последней
            if (index == 0) {
                // Folders ride only on the first request, so each folder is sent once per run.
                body.put("folders", JSONArray(foldersPayload))
            }
            val last = index == chunks.lastIndex
            // Reminders ride only on the last request, after every note entry has gone out.
            if (last) {
                body.put("reminders", JSONArray(remindersPayload))
            }
            val response = ApiClient.post(context, "/v1/sync", body) ?: JSONObject()
            val applied = response.getJSONObject("applied")
            val appliedFolders = applied.optJSONArray("folders")
            appliedFolders.objects().forEach {
                val uuid = it.getString("id")
                // Only folders from this run's dirty set are marked synced; other ids in the reply
                // are ignored.
                folderByUuid[uuid]?.let { f -> NotesStore.markFolderSynced(uuid, it.getLong("revision"), f) }
            }
            // Pending folder deletes were in the first request, so they are cleared once its reply
            // is processed.
            if (index == 0) SyncStore.folderDeletesSent(context, folderDeletes)
            // сервер подтвердил снятие напоминания
            val appliedReminders = applied.optJSONArray("reminders")
            appliedReminders.objects().forEach {
                // A reminder is cleared locally only when the server returns it with deleted_at
                // set.
                if (!it.isNull("deleted_at")) {
                    NotesStore.clearReminderUuid(it.getString("note_id"), it.getString("id"))
                }
            }

            val appliedNotes = applied.optJSONArray("notes")
            appliedNotes.objects().forEach {
                val uuid = it.getString("id")
                // Delete and editing-only entries have no updatedAt entry, so they are not passed
                // to markSynced.
                updatedAtByUuid[uuid]?.let { updatedAt -> NotesStore.markSynced(uuid, it.getLong("revision"), updatedAt) }
            }
            response.optJSONArray("rejected").objects().forEach {
                // Rejections of folders or reminders are only logged and change no local state.
                if (it.optString("type") != "note") {
                    Log.w(TAG, "сервер отверг ${it.optString("type")} ${it.optString("id")}: ${it.optString("code")}")
                    return@forEach
                }
                val uuid = it.getString("id")
                Log.w(TAG, "сервер отверг заметку $uuid: ${it.optString("code")} ${it.optString("message")}")
                // Only notes dirty in this run are handled: id_unavailable gets a new uuid, and
                // any other code marks the note rejected.
                if (updatedAtByUuid.containsKey(uuid)) {
                    // id занят — заводим новый uuid
                    if (it.optString("code") == "id_unavailable") NotesStore.regenerateUuid(uuid)
                    else NotesStore.markRejected(uuid)
                }
            }
            // Of the ids in this batch, only pending deletes and restores are reported to
            // SyncStore.sent.
            val okIds = chunk.map { it.getString("id") } // includes deletes and editing-only
                .filter { it in deletes || it in restores }
            SyncStore.sent(context, okIds)
        }
        EditSessions.closedSent(closing)
        Log.i(TAG, "отправлено: ${dirty.size} заметок, ${deletes.size} удалений, " +
            "${foldersPayload.size} папок, ${remindersPayload.size} сроков")
        // The total includes delete and editing-only entries as well as folder entries.
        return noteChanges.size + foldersPayload.size
    }

    private fun folderFields(folder: Folder): JSONObject = JSONObject().apply {
        // The name is cut to 100 characters and the color is sent as its lowercase enum name.
        put("name", folder.name.take(100))
        put("color", folder.color.name.lowercase())
        put("auto_sort", folder.autoSort)
        // позиция на сервере — время создания в секундах
        put("position", (folder.createdAt / 1_000L).coerceIn(0, Int.MAX_VALUE.toLong()))
    }

    /**
     * Напоминание о сроке заметки для отправки на сервер.
     *
     * `null` — отправлять нечего; `deleted: true` снимает напоминание на сервере.
     */
    private fun dueReminder(note: Note): JSONObject? {
        // A note with checklist items never sends a due reminder; any reminder it already has is
        // deleted on the server.
        if (note.items.isNotEmpty()) {
            val id = note.reminderUuid ?: return null
            return JSONObject().put("id", id).put("deleted", true)
        }
        // Only due dates set by the user are pushed.
        if (note.dueSource != "user") return null
        val dueAt = note.dueAt.takeIf { note.hasPlainReminder }
        // A user due date with no plain reminder deletes the existing server reminder, or sends
        // nothing if the note has none.
        if (dueAt == null) {
            val id = note.reminderUuid ?: return null
            return JSONObject().put("id", id).put("deleted", true)
        }
        return JSONObject()
            .put("id", NotesStore.ensureReminderUuid(note.uuid))
            .put(
                "fields",
                JSONObject()
                    .put("note_id", note.uuid)
                    .put("fire_at", Instant.ofEpochMilli(dueAt).toString())
                    .put("kind", "custom")
                    .put("state", "scheduled"),
            )
    }

    private fun fields(note: Note): JSONObject = JSONObject().apply {
        put("kind", note.kind.name.lowercase())
        // Title, tags, folder and revisit are sent only when Note.byPerson accepts their source;
        // body, items and pinned always go.
        if (Note.byPerson(note.titleSource)) put("title", note.title.trim().take(500))
        if (Note.byPerson(note.tagsSource)) {
            // At most 50 tags are sent, each cut to 64 characters.
            put("tags", JSONArray(note.tags.take(50).map { it.take(64) }))
        }
        if (Note.byPerson(note.folderSource)) {
            // A folder that does not resolve is sent as an explicit JSON null.
            put("folder_id", NotesStore.folder(note.folder)?.uuid ?: JSONObject.NULL)
        }
        put("body", note.body)
        // Only the first 50 items are sent.
        put("items", JSONArray().apply { note.items.take(50).forEach { put(it.toApi()) } })
        // снятый вопрос уезжает явно
        if (note.clearQuestion) put("ai_question", JSONObject.NULL)
        if (Note.byPerson(note.revisitSource)) note.revisit?.let { put("revisit", it) }
        put("pinned", note.pinned)
        put("capture_source", note.source.name.lowercase())
        put("captured_at", Instant.ofEpochMilli(note.createdAt).toString())
    }

    /** `true`/`false` — говорим сами; `null` — не трогаем. */
    private fun pushEditing(closing: Set<String>, uuid: String): Boolean? = when {
        // An open session outranks a closed one for the same uuid, so the note stays marked as
        // being edited.
        EditSessions.isEditing(uuid) -> true
        uuid in closing -> false
        else -> null
    }

    private class Pulled(val count: Int, val nextSyncIn: Int?)

    private fun pull(context: Context): Pulled {
        var since = SyncStore.cursor(context)
        var count = 0
        var nextSyncIn: Int? = null
        do {
            // Each page asks for up to 500 changes after the current cursor.
            val response = ApiClient.get(context, "/v1/sync?since=$since&limit=500") ?: JSONObject()
            // This is overwritten on every page, so the value from the last page is returned.
            nextSyncIn = if (response.isNull("next_sync_in")) null else response.optInt("next_sync_in")
            // Folders are applied before notes on each page, so a note's folder_id can resolve to
            // a folder from the same page.
            response.getJSONObject("changes").optJSONArray("folders").objects().forEach {
                val uuid = it.getString("id")
                if (!it.isNull("deleted_at")) {
                    NotesStore.removeRemoteFolder(uuid)
                } else {
                    NotesStore.applyRemoteFolder(
                        uuid = uuid,
                        name = it.getString("name"),
                        color = it.optNullableString("color")?.let { c -> enumOrNull<FolderColor>(c) },
                        autoSort = it.optBoolean("auto_sort", true),
                        createdAt = 1_000L * it.optLong("position"),
                        revision = it.getLong("revision"),
                    )
                }
            }
            response.getJSONObject("changes").optJSONArray("notes").objects().forEach {
                val uuid = it.getString("id")
                if (!it.isNull("deleted_at")) NotesStore.removeRemote(uuid)
                else NotesStore.applyRemote(uuid) { local -> fromServer(it, local) }
                // Deletions count toward pulled just like updates.
                count++
            }
            response.getJSONObject("changes").optJSONArray("media").objects()
                .forEach { MediaSync.apply(it) }
            response.getJSONObject("changes").optJSONArray("reminders").objects().forEach {
                // берём только напоминания вида custom
                if (it.optString("kind") == "custom") {
                    val noteUuid = it.getString("note_id")
                    val reminderUuid = it.getString("id")
                    val fireAtMs = toEpochMillis(it.getString("fire_at"))
                    val state = it.optString("state")
                    val reminderSource = it.optString("source")
                    NotesStore.applyRemoteReminder(
                        noteUuid, reminderUuid, fireAtMs, state, reminderSource,
                        deleted = !it.isNull("deleted_at"),
                    )
                }
            }
            since = response.getLong("cursor")
            // The cursor is saved after each page, so an interrupted pull resumes after the last
            // finished page.
            SyncStore.setCursor(context, since)
        } while (response.optBoolean("has_more"))
        if (count > 0) Log.i(TAG, "получено с сервера: $count заметок")
        return Pulled(count, nextSyncIn)
    }

    /**
     * Server values win where present. Missing fields fall back to the local note, and for a new
     * note to defaults.
     */
    private fun fromServer(o: JSONObject, local: Note?): Note {
        val body = o.optString("body")
        val kind = enumOrNull<NoteKind>(o.optString("kind")) ?: local?.kind ?: NoteKind.TEXT
        // The title falls back from server to local, then to a placeholder for a blank voice note,
        // then to the body's first line.
        val title = o.optNullableString("title")
            ?: local?.title
            ?: if (kind == NoteKind.VOICE && body.isBlank()) "Голосовая заметка" else Note.firstLine(body)
        // With no local copy a new note is made, and createdAt comes from captured_at or else
        // created_at.
        val base = local ?: Note(
            id = NotesStore.newId(),
            title = title,
            body = body,
            createdAt = o.optNullableString("captured_at")
                ?.let(::toEpochMillis)
                ?: toEpochMillis(o.getString("created_at")),
        )
        return base.copy(
            title = title,
            body = body,
            kind = kind,
            category = if (o.optNullableString("category_source") != null) {
                // When category_source is present, the server category is taken even if it is null
                // or unknown, which clears the local one.
                enumOrNull<NoteCategory>(o.optNullableString("category"))
            } else {
                enumOrNull<NoteCategory>(o.optNullableString("category")) ?: base.category
            },
            categorySource = o.optNullableString("category_source") ?: base.categorySource,
            folder = if (o.optNullableString("folder_source") == null && o.optNullableString("folder_id") == null) base.folder
                else NotesStore.folderByUuid(o.optNullableString("folder_id"))?.name,
            folderSource = o.optNullableString("folder_source") ?: base.folderSource,
            tags = if (o.optNullableString("tags_source") == null && base.tags.isNotEmpty()) base.tags else
                o.optJSONArray("tags")?.let { tags -> List(tags.length()) { tags.optString(it) } } ?: base.tags,
            tagsSource = o.optNullableString("tags_source") ?: base.tagsSource,
            done = o.optBoolean("done", base.done),
            pinned = o.optBoolean("pinned", base.pinned),
            source = enumOrNull<CaptureSource>(o.optString("capture_source")) ?: base.source,
            revision = o.getLong("revision"),
            titleSource = o.optNullableString("title_source") ?: base.titleSource,
            aiStatus = o.optNullableString("ai_status") ?: base.aiStatus,
            items = if (o.has("items")) NoteItem.listFromApi(o.optJSONArray("items")) else base.items,
            aiQuestion = if (o.has("ai_question")) AiQuestion.fromApi(o.optJSONObject("ai_question")) else base.aiQuestion,
            aiSummary = o.optNullableString("ai_summary") ?: base.aiSummary,
            revisit = if (o.has("revisit") && !o.isNull("revisit")) o.optInt("revisit") else base.revisit,
            revisitSource = o.optNullableString("revisit_source") ?: base.revisitSource,
        )
    }

    private fun toEpochMillis(iso: String): Long =
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()

    /**
     * The name is uppercased before lookup, so "voice" gives VOICE; unknown names and null give
     * null.
     */
    private inline fun <reified T : Enum<T>> enumOrNull(name: String?): T? =
        name?.let { runCatching { enumValueOf<T>(it.uppercase()) }.getOrNull() }

    /**
     * A missing key, JSON null and an empty string all read as null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).ifEmpty { null } else null

    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        // A null array yields an empty list, and a non-object element makes getJSONObject throw.
        return List(length()) { getJSONObject(it) }
    }

    /**
     * The whole trimmed title must match the pattern, so a placeholder followed by extra words
     * does not count.
     */
    fun isPlaceholderTitle(title: String) = title.trim().matches(PLACEHOLDER_TITLE)

    /**
     * Push batch size; pull writes its own page limit of 500 directly into the request URL.
     */
    private const val BATCH = 500
}
