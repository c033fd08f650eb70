/*
 * Keeps the app's notes and folders in two Compose snapshot lists, persists notes as a JSON array
 * in notes.json and folder metadata as JSON in shared preferences, and offers edit operations for
 * both the UI and the sync worker. Every note edit goes through mutate, which takes the shared
 * lock, applies the change inside a mutable snapshot, rewrites the file and notifies widgets;
 * folder edits go through mutateFolders, which saves only the folder preferences. init must run
 * first: until it sets the context and file, saving, reminders, sync requests and widget updates
 * are skipped. Local edits set dirty so the sync worker can collect them with dirtyNotes and
 * dirtyFolders and settle them with markSynced or markFolderSynced, while server state is merged
 * through the applyRemote family.
 */
package ru.tordevik.app.data

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.UUID
import org.json.JSONArray
import ru.tordevik.app.reminder.ReminderScheduler
import ru.tordevik.app.sync.SyncEngine
import ru.tordevik.app.sync.SyncStore
import ru.tordevik.app.sync.SyncWorker
import ru.tordevik.app.widget.Widgets

object NotesStore {

    /**
     * Kept newest-first by createdAt: load sorts descending, add puts new notes at index 0, and
     * restore and applyRemote insert before the first older note to keep that order.
     */
    val notes: SnapshotStateList<Note> = mutableStateListOf()
    /**
     * Order is load or insertion order; folders() sorts by name only for its result.
     */
    val folderList: SnapshotStateList<Folder> = mutableStateListOf()
    // Мутации списков — только под этим локом. Блокировка реентрантна.
    private val lock = Any()
    /**
     * Null until init; every side effect keyed on it (reminders, sync requests, widgets, folder
     * preferences) is silently skipped while it is null.
     */
    private var appContext: Context? = null
    /**
     * Target of load and save; while it is null, mutate still changes the lists in memory but
     * writes nothing.
     */
    private var file: File? = null
    // Медиа, ждавшие отправки при прошлом changed(): появление новых будит воркер срочно.
    private var lastMediaToSend: Set<String> = emptySet()

    /**
     * A second call returns at once because file is already set, so the first context stays in
     * use.
     */
    fun init(context: Context) {
        synchronized(lock) {
            if (file != null) return
            appContext = context.applicationContext
            file = File(appContext!!.filesDir, "notes.json")
            // Notes load before folders because loadFolders builds folders for any name that notes
            // use but the metadata lacks.
            load()
            loadFolders()
        }
    }

    /**
     * Numbers come from a persistent counter, so they keep growing after voice notes are deleted;
     * a stored 4 yields 5 and stores 5. Without a context it counts the current voice notes plus
     * one.
     */
    private fun nextVoiceNumber(): Int {
        appContext?.getSharedPreferences("disrupt", Context.MODE_PRIVATE)?.let { prefs ->
            val next = prefs.getInt("voiceCounter", 0) + 1
            prefs.edit().putInt("voiceCounter", next).apply()
            return next
        }
        return notes.count { it.kind == NoteKind.VOICE } + 1
    }

    fun add(note: Note): Note = mutate {
        // A field the caller already filled but left without a source is credited to "user"; a
        // title counts only when isOwnTitle accepts it.
        val withUser = note.copy(
            folderSource = note.folderSource ?: if (note.folder != null) "user" else null,
            titleSource = note.titleSource ?: if (isOwnTitle(note.title, note.body)) "user" else null,
            dueSource = note.dueSource ?: if (note.dueAt != null) "user" else null,
        )
        // A note without a folder is offered only to folders with autoSort; folderSource becomes
        // "auto" only if autoFolder returned a folder, otherwise it stays null.
        val placed = if (withUser.folder != null) withUser else {
            // Без папки — пробуем разложить по папкам с автосортировкой.
            withUser.copy(
                folder = NoteOrganizer.autoFolder(
                    withUser, folderList.filter { it.autoSort }, notes
                ),
                folderSource = null,
            ).let { predicted ->
                if (predicted.folder != null) predicted.copy(folderSource = "auto") else predicted
            }
        }
        // The new note is reconciled with no previous version and marked dirty so the next sync
        // pass sends it.
        notes.add(0, NoteItems.reconcile(null, placed).copy(
            dirty = true,
        ))
        Settings.recordActivity()
        changed()
        // Returns the stored copy at the front, which carries the reconcile result, not the
        // argument as passed.
        notes[0]
    }

    /**
     * Reads under the lock so a concurrent mutate cannot change the list mid-search.
     */
    fun get(id: Long): Note? = synchronized(lock) { notes.find { it.id == id } }

    // auto — фоновое изменение: правки не помечаются как сделанные пользователем.
    fun update(id: Long, auto: Boolean = false, transform: (Note) -> Note) = mutate {
        // An unknown id is a silent no-op, though mutate still saves and notifies widgets.
        val i = notes.indexOfFirst { it.id == id }
        if (i < 0) return@mutate
        val old = notes[i]
        val next = transform(old)
        // With auto set, changes are kept as the transform made them and no field is credited to
        // the user.
        val typed = if (auto) next else markPersonEdits(old, next)
        // Every successful update stamps updatedAt and dirty, even when transform returned the
        // note unchanged.
        val updated = NoteItems.reconcile(old, typed).copy(
            updatedAt = System.currentTimeMillis(),
            dirty = true,
        )
        notes[i] = updated
        // Reminders are re-synced for this note after each update, while still under the lock.
        appContext?.let { ReminderScheduler.sync(it, updated) }
        changed()
    }

    /**
     * Credits each changed field to "user" by comparing it with the stored version; a changed due
     * date also drops any pending suggestedDueAt.
     */
    private fun markPersonEdits(old: Note, next: Note): Note {
        var out = next
        if (out.category != old.category) out = out.copy(categorySource = "user")
        // A new title that merely equals the body's first line is not credited, so later automatic
        // titling can still replace it.
        if (out.title != old.title && isOwnTitle(out.title, out.body)) {
            out = out.copy(titleSource = "user")
        }
        if (out.folder != old.folder) out = out.copy(folderSource = "user")
        if (out.tags != old.tags) out = out.copy(tagsSource = "user")
        if (out.revisit != old.revisit) {
            out = out.copy(revisitSource = "user")
        }
        if (out.dueAt != old.dueAt) out = out.copy(dueSource = "user", suggestedDueAt = null)
        return out
    }

    // Свой заголовок: непустой, не первая строка текста и не заглушка.
    private fun isOwnTitle(title: String, body: String): Boolean {
        // Trimming first means a whitespace-only title is rejected, and the comparisons with the
        // first line and the placeholder check use the trimmed text.
        val t = title.trim()
        return t.isNotEmpty() && t != Note.firstLine(body) && !SyncEngine.isPlaceholderTitle(t)
    }

    /**
     * Returns the removed note, or null when the id is unknown; its files, reminders and sync
     * record are all cleaned up.
     */
    fun remove(id: Long): Note? = mutate {
        val note = notes.find { it.id == id } ?: return@mutate null
        notes.removeAll { it.id == id }
        // Files are deleted while the lock is held, so a restore of the same note cannot race this
        // deletion.
        note.files().forEach { File(it).delete() }
        appContext?.let { ReminderScheduler.cancelAll(it, note.id) }
        // Records the deletion in SyncStore and requests a sync, only when a context exists.
        deleted(note)
        note
    }

    // Как remove, но файлы заметки остаются на диске.
    fun detach(id: Long): Note? = mutate {
        // Leaves the files for the caller, who can later call restore or purgeFiles.
        val note = notes.find { it.id == id } ?: return@mutate null
        notes.removeAll { it.id == id }
        appContext?.let { ReminderScheduler.cancelAll(it, note.id) }
        deleted(note)
        note
    }

    // Файлы удаляются, только если заметки больше нет в списке.
    fun purgeFiles(note: Note) {
        // Checks through get under the lock, so files of a note restored in the meantime survive.
        if (get(note.id) == null) note.files().forEach { File(it).delete() }
    }

    fun wipe(context: Context) {
        // Notes are cleared and saved inside the lock; reminders and files are then handled after
        // the lock is released, from the captured copy.
        val all = mutate {
            val all = notes.toList()
            notes.clear()
            all
        }
        // Folders are cleared in their own locked step, which rewrites the folder preferences to
        // an empty array.
        mutateFolders { folderList.clear() }
        all.forEach { note ->
            ReminderScheduler.cancelAll(context, note.id)
            note.files().forEach { File(it).delete() }
        }
    }

    fun newId(): Long = synchronized(lock) {
        // Ids follow the clock in milliseconds but never fall to or below the current maximum:
        // with now at 1000 and the largest id 1500, the result is 1501.
        maxOf(System.currentTimeMillis(), (notes.maxOfOrNull { it.id } ?: 0L) + 1)
    }

    fun add(text: String, kind: NoteKind = NoteKind.TEXT): Note {
        // Voice notes get a numbered title from nextVoiceNumber; text notes take the first line of
        // the text.
        val name = when (kind) {
            NoteKind.VOICE -> "Запись ${nextVoiceNumber()}"
            NoteKind.TEXT -> Note.firstLine(text)
        }
        // Category is detected from the text; this goes through add(Note), so source rules and
        // auto-foldering apply.
        return add(Note(newId(), name, text, System.currentTimeMillis(), kind = kind, category = Categorizer.detect(text)))
    }

    fun create(
        title: String,
        body: String,
        category: NoteCategory? = null,
        dueAt: Long? = null,
        timer: Boolean = false,
        pinned: Boolean = false,
    ): Note {
        // A caller-given category is credited to "user"; otherwise it is detected from title and
        // body joined by a newline.
        val automatic = category ?: Categorizer.detect("$title\n$body")
        // The reminder lead time is taken from Settings for the resulting category, whichever way
        // it was chosen.
        val note = add(Note(
            id = newId(),
            title = title.ifBlank { Note.firstLine(body) },
            body = body,
            createdAt = System.currentTimeMillis(),
            kind = NoteKind.TEXT,
            category = automatic,
            categorySource = if (category != null) "user" else null,
            dueAt = dueAt,
            remindBeforeMin = Settings.remindMinFor(automatic),
            timer = timer,
            pinned = pinned,
        ))
        // Reminders are synced for the stored copy, after add has already saved it.
        appContext?.let { ReminderScheduler.sync(it, note) }
        return note
    }

    fun getById(id: Long): Note? = get(id)

    /**
     * Replaces the whole stored note through update's path, so edited fields are still credited to
     * the user.
     */
    fun update(note: Note) = update(note.id) { note }

    fun remove(note: Note) { remove(note.id) }

    // Возвращает удалённую заметку на место по дате создания.
    fun restore(note: Note) = mutate {
        // A note that is already present is left alone, which makes repeated restores harmless.
        if (notes.any { it.id == note.id }) return@mutate
        val back = note.copy(updatedAt = System.currentTimeMillis(), dirty = true)
        // Inserts before the first older note: createdAt 30 into [50, 40, 20] lands at index 2; if
        // none is older it is appended.
        val at = notes.indexOfFirst { it.createdAt < back.createdAt }
        if (at < 0) notes.add(back) else notes.add(at, back)
        appContext?.let {
            ReminderScheduler.sync(it, back)
            // Tells SyncStore the uuid is alive again so a recorded deletion is not sent.
            SyncStore.restored(it, back.uuid)
        }
        changed()
    }

    // transform может вернуть null — пункт удаляется.
    fun updateItem(noteId: Long, itemId: String, transform: (NoteItem) -> NoteItem?) = update(noteId) { n ->
        n.copy(items = n.items.mapNotNull { item -> if (item.id == itemId) transform(item) else item })
    }

    /**
     * doneAt is stamped on completion and cleared when unchecked; the path runs through update, so
     * the note becomes dirty.
     */
    fun setItemDone(noteId: Long, itemId: String, done: Boolean) = updateItem(noteId, itemId) { item ->
        item.copy(done = done, doneAt = if (done) System.currentTimeMillis() else null)
    }

    /**
     * Appends the item at the end of the list.
     */
    fun addItem(noteId: Long, item: NoteItem) = update(noteId) { n -> n.copy(items = n.items + item) }

    /**
     * A null option dismisses the question; otherwise the answer's apply rewrites the item named
     * by the question, and a null result drops that item.
     */
    fun answerQuestion(noteId: Long, option: AiQuestion.Option?) = update(noteId) { n ->
        val q = n.aiQuestion
        val items = if (q == null || option == null) n.items
            else n.items.mapNotNull { item -> if (item.id == q.itemId) option.apply(item) else item }
        // clearQuestion stays set until markSynced sees the note unchanged since sending.
        n.copy(items = items, aiQuestion = null, clearQuestion = true)
    }

    fun folders(): List<String> = folderList.sortedBy { it.name }.map { it.name }

    /**
     * Exact, case-sensitive name match; a null name returns null.
     */
    fun folder(name: String?): Folder? = name?.let { n -> folderList.find { it.name == n } }

    fun addFolder(name: String) {
        // The created folder, or null for a blank or taken name, is discarded.
        createFolder(name, nextFolderColor(), autoSort = true)
    }

    fun createFolder(name: String, color: FolderColor, autoSort: Boolean): Folder? {
        val trimmed = name.trim()
        // Names are trimmed before the duplicate check, so " Work " collides with "Work".
        if (trimmed.isEmpty() || folder(trimmed) != null) return null
        val folder = Folder(trimmed, color, autoSort, System.currentTimeMillis())
        mutateFolders { folderList.add(folder) }
        changed()
        return folder
    }

    // При переименовании заметки папки переносятся на новое имя.
    fun updateFolder(oldName: String, name: String, color: FolderColor, autoSort: Boolean): Boolean {
        val trimmed = name.trim()
        val folder = folder(oldName) ?: return false
        if (trimmed.isEmpty() || (trimmed != oldName && folder(trimmed) != null)) return false
        mutateFolders {
            val i = folderList.indexOf(folder)
            // The folder keeps its uuid and createdAt and is marked dirty so the change is sent.
            folderList[i] = folder.copy(
                name = trimmed, color = color, autoSort = autoSort,
                dirty = true,
            )
        }
        changed()
        // Notes are moved to the new name in a separate locked step; only their folder field
        // changes, dirty and updatedAt are left as they were.
        if (trimmed != oldName) mutate {
            for (i in notes.indices) {
                if (notes[i].folder == oldName) notes[i] = notes[i].copy(folder = trimmed)
            }
        }
        return true
    }

    fun deleteFolder(name: String) {
        val folder = folder(name)
        // Removal runs even when no folder has that name; the SyncStore record needs the uuid, so
        // it is written only for a found folder.
        mutateFolders { folderList.removeAll { it.name == name } }
        if (folder != null) appContext?.let {
            SyncStore.folderDeleted(it, folder.uuid)
            changed()
        }
        // Notes in the deleted folder lose their folder without being marked dirty.
        mutate { for (i in notes.indices) if (notes[i].folder == name) notes[i] = notes[i].copy(folder = null) }
    }

    /**
     * Each matched note is credited to "user", stamped with one shared time and marked dirty; a
     * null folder takes notes out of any folder.
     */
    fun moveToFolder(ids: Collection<Long>, folder: String?) = mutate {
        // Папку выбрал пользователь, а не автосортировка.
        val now = System.currentTimeMillis()
        for (i in notes.indices) {
            if (notes[i].id in ids) notes[i] = notes[i].copy(
                folder = folder, folderSource = "user", updatedAt = now, dirty = true,
            )
        }
        changed()
    }

    // Раскладывает заметку без папки по папкам с автосортировкой.
    fun autoPlace(id: Long) {
        // Only notes without a folder are placed; auto = true skips markPersonEdits so
        // folderSource stays "auto".
        val note = getById(id) ?: return
        if (note.folder != null) return
        val target = NoteOrganizer.autoFolder(
            note, folderList.filter { it.autoSort }, notes,
        ) ?: return
        update(id, auto = true) {
            it.copy(folder = target, folderSource = "auto")
        }
    }

    fun nextFolderColor(): FolderColor {
        val used = folderList.map { it.color }.toSet()
        // Picks the first colour not yet in use; once all are used it cycles by folder count, so
        // five colours and seven folders give index 2.
        return FolderColor.entries.find { it !in used } ?: FolderColor.entries[folderList.size % FolderColor.entries.size]
    }

    /**
     * Shares the note lock, so folder and note edits never interleave; only folder preferences are
     * saved, not notes.json or widgets.
     */
    private fun <T> mutateFolders(block: SnapshotStateList<Folder>.() -> T): T = synchronized(lock) {
        val result = Snapshot.withMutableSnapshot { folderList.block() }
        saveFolders()
        result
    }

    private const val PREFS = "disrupt"
    /**
     * Read only during loadFolders; nothing here writes this key.
     */
    private const val KEY_EXTRA_FOLDERS = "extraFolders"
    private const val KEY_FOLDER_META = "folderMeta"

    private fun loadFolders() {
        // Without a context nothing loads and the folder list keeps its previous contents.
        val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        val loaded = mutableListOf<Folder>()
        // A parse failure keeps whatever entries were read before it; duplicate names keep the
        // first entry.
        runCatching {
            val arr = JSONArray(prefs.getString(KEY_FOLDER_META, null) ?: "[]")
            for (i in 0 until arr.length()) {
                val folder = Folder.fromJson(arr.getJSONObject(i)) ?: continue
                if (loaded.none { it.name == folder.name }) loaded.add(folder)
            }
        }
        val extra = mutableListOf<String>()
        runCatching {
            val arr = JSONArray(prefs.getString(KEY_EXTRA_FOLDERS, null) ?: "[]")
            // Blank names are skipped.
            for (i in 0 until arr.length()) arr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { extra.add(it) }
        }
        // Папки, которые есть у заметок или в старом списке имён, но нет в мета:
        // создаём их с датой самой ранней заметки.
        val known = loaded.map { it.name }.toMutableSet()
        // Folders named by notes or by the name list but missing from the metadata are created,
        // each name once.
        val orphanNames = (notes.mapNotNull { it.folder } + extra)
            .distinct()
            .filter { it !in known }
        orphanNames.forEachIndexed { i, name ->
            val created = notes.filter { it.folder == name }.minOfOrNull { it.createdAt } ?: 0L
            // Colour cycles by the count already loaded, so orphans differ from one another where
            // possible.
            loaded.add(Folder(name, FolderColor.entries[loaded.size % FolderColor.entries.size],
                autoSort = true, createdAt = created + i))
            known.add(name)
        }
        // The list is replaced inside one snapshot so observers never see it half-filled.
        Snapshot.withMutableSnapshot {
            folderList.clear()
            folderList.addAll(loaded)
        }
        // Мета без uuid у какой-либо папки — пересохраняем.
        val missingUuid = runCatching {
            // Re-reads the raw metadata; if any entry lacks a uuid, the folders are written back
            // through toJson.
            val arr = JSONArray(prefs.getString(KEY_FOLDER_META, null) ?: "[]")
            (0 until arr.length()).any { !arr.getJSONObject(it).has("uuid") }
        }.getOrDefault(false)
        // Only writes when something was added or rewritten, so a clean load leaves preferences
        // untouched.
        if (orphanNames.isNotEmpty() || missingUuid) saveFolders()
    }

    private fun saveFolders() {
        val prefs = appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE) ?: return
        val arr = JSONArray()
        folderList.forEach { arr.put(it.toJson()) }
        // Overwrites the whole array each time; apply writes to disk asynchronously.
        prefs.edit().putString(KEY_FOLDER_META, arr.toString()).apply()
    }

    // Появились новые медиа к отправке — будим воркер срочно, иначе просим синхронизацию вскоре.
    private fun changed() {
        // Before init there is no context, so no sync is requested.
        val context = appContext ?: return
        val media = mediaToSend()
        // Urgency fires only for keys new since the last call: with {a} before, {a, b} is urgent,
        // while {a} or {} only asks for a sync soon.
        val added = (media - lastMediaToSend).isNotEmpty()
        // Stored before requesting, so the same pending item triggers urgency only once.
        lastMediaToSend = media
        if (added) SyncWorker.requestUrgent(context)
        else SyncWorker.requestSoon(context)
    }

    // Заметки в ожидании отправки и неотправленные голосовые фрагменты.
    private fun mediaToSend() = synchronized(lock) {
        // When called from inside mutate, this read runs in the open snapshot and so sees the edit
        // being made.
        buildSet {
            notes.forEach { note ->
                if (note.sync == SyncStatus.PENDING) add(note.uuid)
                note.fragments.forEach { fragment ->
                    if (!fragment.uploaded && fragment.verbatim == null && fragment.audioPath != null) {
                        // Fragment keys are "noteUuid/fragmentId", so they cannot collide with
                        // plain note uuids.
                        add("${note.uuid}/${fragment.id}")
                    }
                }
            }
        }
    }

    private fun deleted(note: Note) {
        appContext?.let {
            // Records the uuid so the next sync sends the deletion to the server.
            SyncStore.deleted(it, note.uuid)
            changed()
        }
    }

    // --- Инструменты воркера синхронизации ---

    fun byUuid(uuid: String): Note? = synchronized(lock) { notes.find { it.uuid == uuid } }

    /**
     * Returns a copy, so the worker can iterate while later edits change the list.
     */
    fun dirtyNotes(): List<Note> = synchronized(lock) { notes.filter { it.dirty } }

    // Если заметку меняли после отправки, она остаётся грязной.
    fun markSynced(uuid: String, revision: Long, sentUpdatedAt: Long) = mutate {
        // An unknown uuid is ignored, for example a note deleted while the request was in flight.
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i < 0) return@mutate
        val note = notes[i]
        // Settled means no edit since sending: sent at 100 but now updated at 120, the note stays
        // dirty and is resent on the next pass.
        val settled = note.updatedAt == sentUpdatedAt
        // The server revision is stored either way, so the resend builds on it.
        notes[i] = note.copy(
            revision = revision,
            dirty = note.dirty && !settled,
            clearQuestion = note.clearQuestion && !settled,
        )
    }

    /**
     * Clears dirty while leaving the revision, so a rejected note is not retried until it is
     * edited again.
     */
    fun markRejected(uuid: String) = mutate {
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i < 0) return@mutate
        notes[i] = notes[i].copy(dirty = false)
    }

    /**
     * A fresh uuid with no revision makes the next sync send the note as a new record.
     */
    fun regenerateUuid(uuid: String) = mutate {
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i >= 0) notes[i] = notes[i].copy(
            uuid = UUID.randomUUID().toString(),
            revision = null,
            dirty = true,
        )
    }

    // build получает локальную версию заметки или null, если её ещё нет.
    fun applyRemote(uuid: String, build: (Note?) -> Note) = mutate {
        // build sees the current local note, or null for a note new to this device.
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i >= 0) {
            // Грязную заметку не перетираем.
            if (!notes[i].dirty) {
                // The server version is merged with fromServer and kept clean; no sync is
                // requested for server-originated changes.
                notes[i] = NoteItems.fromServer(notes[i], build(notes[i])).copy(
                    dirty = false,
                )
                appContext?.let { ReminderScheduler.sync(it, notes[i]) }
            }
        } else {
            // The uuid is forced to the lookup key whatever build returned.
            val fresh = NoteItems.fromServer(null, build(null)).copy(
                uuid = uuid,
                dirty = false,
            )
            appContext?.let { ReminderScheduler.sync(it, fresh) }
            // Inserted before the first older note to keep the newest-first order.
            val before = notes.indexOfFirst { it.createdAt < fresh.createdAt }
            if (before < 0) notes.add(fresh) else notes.add(before, fresh)
        }
    }

    fun removeRemote(uuid: String) = mutate {
        // Unlike remove, nothing is recorded in SyncStore and no sync is requested, since the
        // server already holds the deletion.
        val note = notes.find { it.uuid == uuid } ?: return@mutate
        notes.removeAll { it.uuid == uuid }
        note.files().forEach { File(it).delete() }
        appContext?.let { ReminderScheduler.cancelAll(it, note.id) }
    }

    // Всё помечается к повторной отправке: ревизии сбрасываются, отправленные заметки снова ждут.
    fun resetSyncState() {
        // Folders lose their revision and become dirty so every one is sent again.
        mutateFolders {
            for (i in folderList.indices) {
                folderList[i] = folderList[i].copy(revision = null, dirty = true)
            }
        }
        mutate {
            for (i in notes.indices) {
                val n = notes[i]
                // Notes not in LOCAL state go back to PENDING with remoteId dropped, so their
                // media is uploaded again; LOCAL notes keep their state.
                val alive = n.sync != SyncStatus.LOCAL
                // Each note loses its revision, reminder key and suggested due date and becomes
                // dirty.
                notes[i] = n.copy(
                    remoteId = if (alive) null else n.remoteId,
                    sync = if (alive) SyncStatus.PENDING else n.sync,
                    revision = null,
                    dirty = true,
                    reminderUuid = null,
                    suggestedDueAt = null,
                )
            }
        }
    }

    fun folderByUuid(uuid: String?): Folder? {
        // A null uuid returns at once without taking the lock.
        if (uuid == null) return null
        return synchronized(lock) { folderList.find { it.uuid == uuid } }
    }

    fun dirtyFolders(): List<Folder> = synchronized(lock) { folderList.filter { it.dirty } }

    // Папка, изменённая после отправки, остаётся грязной.
    fun markFolderSynced(uuid: String, revision: Long, sent: Folder) = mutateFolders {
        // Compares the stored folder with the copy that was sent by data-class equality; any later
        // change, such as a rename, keeps it dirty.
        val i = folderList.indexOfFirst { it.uuid == uuid }
        if (i >= 0) folderList[i] = folderList[i].copy(
            revision = revision,
            dirty = folderList[i] != sent,
        )
    }

    fun applyRemoteFolder(
        uuid: String, name: String, color: FolderColor?, autoSort: Boolean, createdAt: Long, revision: Long,
    ) {
        var renamed: Pair<String, String>? = null
        mutateFolders {
            // Falls back to a never-synced local folder with the same name, which then adopts the
            // server uuid instead of becoming a duplicate.
            val i = folderList.indexOfFirst { it.uuid == uuid }.takeIf { it >= 0 }
                // Иначе — ещё не синхронизированная папка с тем же именем.
                ?: folderList.indexOfFirst { it.name == name && it.revision == null }
            // A name-matched folder with another uuid is overwritten even when dirty; only a dirty
            // folder with the same uuid is kept.
            if (i >= 0) {
                val local = folderList[i]
                // Грязную локальную папку с тем же uuid не трогаем.
                if (!(local.dirty && local.uuid == uuid)) {
                    // A rename is remembered so notes can follow it after the folder lock block.
                    if (local.name != name) renamed = local.name to name
                    // Без цвета с сервера оставляем локальный.
                    folderList[i] = local.copy(
                        name = name, color = color ?: local.color,
                        autoSort = autoSort, uuid = uuid, revision = revision, dirty = false,
                    )
                }
            } else if (folderList.none { it.name == name }) {
                // A new server folder is added only when no local folder already has its name.
                folderList.add(Folder(
                    name, color ?: nextFolderColor(), autoSort, createdAt, uuid, revision, false,
                ))
            }
        }
        // Notes follow the rename in a separate locked step, keeping their dirty state unchanged.
        renamed?.let { (was, now) ->
            mutate {
                for (i in notes.indices) {
                    if (notes[i].folder == was) notes[i] = notes[i].copy(folder = now)
                }
            }
        }
    }

    fun removeRemoteFolder(uuid: String) {
        // An unknown uuid is a no-op; nothing is recorded in SyncStore since the deletion came
        // from the server.
        val was = folderByUuid(uuid) ?: return
        mutateFolders { folderList.removeAll { it.uuid == uuid } }
        mutate {
            for (i in notes.indices) {
                // Notes in that folder lose their folder without being marked dirty.
                if (notes[i].folder == was.name) notes[i] = notes[i].copy(folder = null)
            }
        }
    }

    // Возвращает ключ напоминания заметки, при отсутствии создаёт новый.
    fun ensureReminderUuid(noteUuid: String): String = mutate {
        // A stored key makes repeated calls return the same value; for an unknown note a fresh key
        // is returned without being stored.
        val i = notes.indexOfFirst { it.uuid == noteUuid }
        val existing = notes.getOrNull(i)?.reminderUuid
        if (existing != null) existing else UUID.randomUUID().toString().also { fresh ->
            if (i >= 0) notes[i] = notes[i].copy(reminderUuid = fresh)
        }
    }

    // Ключ снимается, только если он совпадает и у заметки нет собственного срока.
    fun clearReminderUuid(noteUuid: String, reminderUuid: String) = mutate {
        val i = notes.indexOfFirst { it.uuid == noteUuid }
        val n = notes.getOrNull(i) ?: return@mutate
        // The key is kept when it differs, or when the note has its own due date and no items.
        if (n.reminderUuid != reminderUuid || (n.dueAt != null && n.items.isEmpty())) return@mutate
        notes[i] = n.copy(reminderUuid = null)
    }

    fun applyRemoteReminder(
        noteUuid: String, reminderUuid: String, fireAt: Long, state: String, source: String, deleted: Boolean,
    ) {
        // Set only when the note changed, so reminders are re-synced after the lock is released.
        var scheduled: Note? = null
        mutate {
            val i = notes.indexOfFirst { it.uuid == noteUuid }
            if (i < 0) return@mutate
            val n = notes[i]
            // Notes with items are skipped, as is a dirty note whose due date the user set.
            if (n.items.isNotEmpty()) return@mutate
            if (n.dirty && n.dueSource == "user") return@mutate
            // Пользовательский срок с другим ключом не трогаем.
            if (n.dueSource == "user" && n.reminderUuid != null && n.reminderUuid != reminderUuid) return@mutate
            val next = if (deleted) {
                // A deletion only acts on a matching key; a user-set due date keeps its time and
                // key, any other loses both, and the suggestion is dropped.
                if (n.reminderUuid != reminderUuid) n
                else n.copy(
                    dueAt = if (n.dueSource == "user") n.dueAt else null,
                    reminderUuid = if (n.dueSource == "user") n.reminderUuid else null,
                    suggestedDueAt = null,
                )
            } else when (state) {
                "suggested" -> n.copy(reminderUuid = reminderUuid, suggestedDueAt = fireAt)
                "scheduled", "snoozed" -> n.copy(
                    dueAt = fireAt,
                    dueSource = if (source == "user") "user" else "ai",
                    reminderUuid = reminderUuid,
                    suggestedDueAt = null,
                )
                else -> return@mutate
            }
            // The note is not marked dirty, since the change came from the server.
            if (next != n) {
                notes[i] = next
                scheduled = next
            }
        }
        scheduled?.let { note -> appContext?.let { ReminderScheduler.sync(it, note) } }
    }

    /**
     * An unknown id changes nothing, though mutate still saves.
     */
    fun attachImage(id: Long, path: String) = mutate {
        val i = notes.indexOfFirst { it.id == id }
        if (i >= 0) {
            val old = notes[i]
            // Предыдущий снимок больше не нужен.
            old.imagePath?.takeIf { it != path }?.let { File(it).delete() }
            // PENDING with remoteId cleared queues the image for upload; a blank body waits for
            // transcription, otherwise it counts as done.
            notes[i] = old.copy(
                imagePath = path,
                sync = SyncStatus.PENDING,
                remoteId = null,
                updatedAt = System.currentTimeMillis(),
                transcriptionStatus = if (old.body.isBlank()) TranscriptionStatus.IN_PROGRESS else TranscriptionStatus.DONE,
                dirty = true,
            )
            changed()
        }
    }

    // --- Голосовые ---

    fun pendingMedia(): List<Note> = synchronized(lock) { notes.filter { it.sync == SyncStatus.PENDING && it.revision != null } }

    /**
     * A null transcription keeps the old status; the note is neither marked dirty nor is a sync
     * requested.
     */
    fun setMediaState(uuid: String, sync: SyncStatus, remoteId: String?, transcription: TranscriptionStatus? = null) = mutate {
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i >= 0) {
            val old = notes[i]
            notes[i] = old.copy(sync = sync, remoteId = remoteId,
                transcriptionStatus = transcription ?: old.transcriptionStatus)
        }
    }

    /**
     * True while a sent note still waits for its transcription, or an uploaded fragment without
     * verbatim text is still transcribing.
     */
    fun awaitingMediaText(): Boolean = synchronized(lock) {
        notes.any {
            (it.sync == SyncStatus.SENT && it.transcriptionStatus == TranscriptionStatus.IN_PROGRESS) ||
                it.fragments.any {
                    f -> f.uploaded && f.verbatim == null && f.state == FragmentState.TRANSCRIBING
                }
        }
    }

    /**
     * Only notes that already have a server revision are included, so each fragment can be
     * attached to an existing record.
     */
    fun pendingFragments(): List<Pair<Note, VoiceFragment>> = synchronized(lock) {
        notes.filter { it.revision != null }.flatMap { note ->
            note.fragments.filter { !it.uploaded && it.verbatim == null && it.audioPath != null }
                .map { note to it }
        }
    }

    /**
     * Replaces only the fragment with that id; the note is not marked dirty.
     */
    fun setFragmentMedia(uuid: String, fragmentId: Long, remoteId: String?, uploaded: Boolean) = mutate {
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i >= 0) {
            val n = notes[i]
            notes[i] = n.copy(fragments = n.fragments.map {
                if (it.id == fragmentId) it.copy(remoteId = remoteId, uploaded = uploaded) else it
            })
        }
    }

    // Текст медиа принимается, только если он относится к текущему медиа заметки
    // и заметка ещё ждёт расшифровки.
    fun applyMediaText(uuid: String, mediaId: String, text: String?, isPlaceholderTitle: (String) -> Boolean) = mutate {
        // Text applies only while the note waits for transcription, or is a voice note with a
        // blank body.
        val i = notes.indexOfFirst { it.uuid == uuid }
        if (i < 0) return@mutate
        val old = notes[i]
        val wholeNote = old.transcriptionStatus == TranscriptionStatus.IN_PROGRESS ||
                (old.kind == NoteKind.VOICE && old.body.isBlank())
        // A mismatched media id means the text belongs to a replaced upload and is dropped.
        if (old.remoteId != mediaId || !wholeNote) return@mutate
        val text = text?.trim().orEmpty()
        // Empty text just ends the wait without touching body or title.
        if (text.isEmpty()) {
            notes[i] = old.copy(transcriptionStatus = TranscriptionStatus.DONE)
            return@mutate
        }
        // A blank body takes the text; otherwise it is appended after a blank line, so body "A"
        // and text "B" give "A\n\nB".
        val body = if (old.body.isBlank()) text else old.body.trimEnd() + "\n\n" + text
        // The title follows the new first line only when it was blank, a placeholder, or still the
        // old first line.
        val title = if (old.title.isBlank() || isPlaceholderTitle(old.title) || old.title == Note.firstLine(old.body))
            Note.firstLine(body) else old.title
        notes[i] = old.copy(
            body = body,
            title = title,
            transcriptionStatus = TranscriptionStatus.DONE,
            updatedAt = System.currentTimeMillis(),
            dirty = true,
        )
        changed()
    }

    // Сохраняет сырую расшифровку и сводку записи; сводка может заменить сырой текст в теле.
    fun applyVoice(uuid: String, raw: String?, digest: String?) {
        // A quick check outside the lock skips identical values; blank strings are stored as null.
        val current = byUuid(uuid) ?: return
        val v = raw?.trim()?.ifEmpty { null }
        val d = digest?.trim()?.ifEmpty { null }
        if (current.voiceVerbatim == v && current.voiceDigest == d) return
        mutate {
            val i = notes.indexOfFirst { it.uuid == uuid }
            if (i < 0) return@mutate
            val old = notes[i]
            var next = old.copy(voiceVerbatim = v, voiceDigest = d)
            // The digest decision is made once: a body already containing the digest is settled,
            // and a body containing the raw text has its first occurrence replaced.
            if (d != null && !old.digestDecided) {
                next = when {
                    old.body.contains(d) -> next.copy(digestDecided = true)
                    v != null && old.body.contains(v) -> {
                        next.copy(
                            body = old.body.replaceFirst(v, d),
                            updatedAt = System.currentTimeMillis(),
                            digestDecided = true,
                            dirty = true,
                        )
                    }
                    else -> next
                }
            }
            // An identical result leaves the list entry alone; mutate still saves.
            if (next == notes[i]) return@mutate
            val bodyMoved = next.body != notes[i].body
            notes[i] = next
            // A sync is requested only when the body changed, so a bare text update is saved but
            // not marked dirty.
            if (bodyMoved) changed()
        }
    }

    /**
     * With no digest the note comes back unchanged, yet update still stamps updatedAt and marks it
     * dirty.
     */
    fun replaceWithDigest(id: Long) = update(id) { n ->
        val d = n.voiceDigest ?: return@update n
        n.copy(body = d, digestDecided = true)
    }

    /**
     * Only the decision flag is set; the note is not marked dirty and no sync is requested.
     */
    fun keepOwnText(id: Long) = mutate {
        val i = notes.indexOfFirst { it.id == id }
        if (i >= 0) {
            val old = notes[i]
            notes[i] = old.copy(digestDecided = true)
        }
    }

    /**
     * The lock is reentrant, so helpers such as mediaToSend can lock again from inside the block;
     * return@mutate in callers leaves only the block, so saving and the widget notification still
     * run.
     */
    private fun <T> mutate(block: () -> T): T = synchronized(lock) {
        // Edits are applied together when the snapshot closes, so observers never see half of
        // them.
        val result = Snapshot.withMutableSnapshot {
            block()
        }
        save()
        appContext?.let { Widgets.notesChanged(it) }
        result
    }

    private fun load() {
        // Before init, or when the file does not exist yet, the list stays as it is.
        val f = file ?: return
        if (!f.exists()) return
        // An unreadable file leaves the list unchanged, not cleared, because the failure happens
        // before the replace.
        runCatching {
            // An unreadable file leaves the list empty; an entry that fails to parse is skipped
            // and the others still load.
            val arr = JSONArray(f.readText())
            val loaded = (0 until arr.length()).mapNotNull { runCatching { Note.fromJson(arr.getJSONObject(it)) }.getOrNull() }
            Snapshot.withMutableSnapshot {
                notes.clear()
                notes.addAll(loaded.sortedByDescending { it.createdAt })
            }
            // Есть записи без uuid — пересохраняем файл.
            val missingUuid = (0 until arr.length()).any { arr.optJSONObject(it)?.has("uuid") == false }
            if (missingUuid) save()
        }
    }

    /**
     * Only mutate and load call this, both holding the lock, so the list is read while it is
     * locked.
     */
    private fun save() {
        val f = file ?: return
        val arr = JSONArray()
        // Written oldest first, the reverse of the in-memory order; load sorts again.
        notes.sortedBy { it.createdAt }.forEach { arr.put(it.toJson()) }
        runCatching {
            // Writing to a temporary file and renaming keeps a crash mid-write from truncating
            // notes.json; failures are swallowed.
            val tmp = File(f.parentFile, "${f.name}.tmp")
            tmp.writeText(arr.toString())
            // If the rename fails, the file is written directly and the temporary copy removed.
            if (!tmp.renameTo(f)) { // не удалось заменить атомарно — пишем напрямую
                f.writeText(arr.toString())
                tmp.delete()
            }
        }
    }
}
