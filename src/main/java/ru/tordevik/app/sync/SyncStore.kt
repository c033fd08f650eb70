package ru.tordevik.app.sync

import android.annotation.SuppressLint
import android.content.Context
import org.json.JSONArray

/**
 * Персистентное состояние синхронизации (KV на SharedPreferences). Хранит:
 *  • курсор — с которого следующий /sync просит дельту;
 *  • user_id — чей это курсор.
 *
 * Сюда же: pending_* (журналы удалений/восстановлений), last_sync_at и media_sent_at.
 * Чистится целиком — [clear].
 */
@SuppressLint("ApplySharedPref")
object SyncStore {
    private const val FILE = "sync"
    private const val KEY_CURSOR = "cursor"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_LAST_SYNC = "last_sync_at"
    private const val KEY_DELETES = "pending_deletes"
    private const val KEY_RESTORES = "pending_restores"
    private const val KEY_FOLDER_DELETES = "pending_folder_deletes"
    private const val KEY_MEDIA_SENT = "media_sent_at"

    private fun sp(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * A missing cursor reads as 0, the same value reset() and adopt() write, so a fresh install
     * asks for the full snapshot.
     */
    fun cursor(context: Context): Long = sp(context).getLong(KEY_CURSOR, 0L)

    /** Сохраняет курсор синхронно; возвращает успех записи. */
    @SuppressLint("ApplySharedPref")
    fun setCursor(context: Context, cursor: Long): Boolean =
        sp(context).edit().putLong(KEY_CURSOR, cursor).commit()

    fun userId(context: Context): String? = sp(context).getString(KEY_USER_ID, null)

    /** Время последней синхронизации. */
    fun lastSyncAt(context: Context): Long = sp(context).getLong(KEY_LAST_SYNC, 0L)

    /**
     * apply() makes the value readable at once but writes to disk in the background, unlike the
     * cursor's commit().
     */
    fun setLastSyncAt(context: Context, at: Long) {
        sp(context).edit().putLong(KEY_LAST_SYNC, at).apply()
    }

    /** Когда последний раз ушли медиа-файлы. */
    fun mediaSentAt(context: Context): Long = sp(context).getLong(KEY_MEDIA_SENT, 0L)

    fun setMediaSentAt(context: Context, at: Long) {
        sp(context).edit().putLong(KEY_MEDIA_SENT, at).apply()
    }

    /**
     * Новый аккаунт: курсор в ноль → полный первый снапшот, журналы отложенных
     * удалений и восстановлений сброшены.
     */
    @SuppressLint("ApplySharedPref")
    @Synchronized
    fun reset(context: Context, userId: String) {
        // One commit: the user id, zeroed cursor and cleared journals land on disk together.
        sp(context).edit()
            .putString(KEY_USER_ID, userId)
            .putLong(KEY_CURSOR, 0L)
            .remove(KEY_DELETES)
            .remove(KEY_RESTORES)
            .remove(KEY_FOLDER_DELETES)
            .commit()
    }

    /** Принять аккаунт: запомнить user_id и обнулить курсор; журналы не трогаются. */
    @SuppressLint("ApplySharedPref")
    fun adopt(context: Context, userId: String) {
        sp(context).edit()
            .putString(KEY_USER_ID, userId)
            .putLong(KEY_CURSOR, 0L)
            .commit()
    }

    @SuppressLint("ApplySharedPref")
    @Synchronized
    fun clear(context: Context) {
        sp(context).edit().clear().commit()
    }

    // --- Журнал отложенного удаления ----------------------------------------------

    /**
     * Учесть мягкое удаление заметки локально (до отправки на бэк): встречное
     * восстановление снимается.
     */
    @Synchronized
    fun deleted(context: Context, uuid: String) = edit(context) {
        // A note never sits in both journals. Restore then delete leaves a pending delete; delete
        // then restore (in restored) cancels both: deletes={a} → {}.
        deletes, restores ->
        restores.remove(uuid)
        deletes.add(uuid)
    }

    /** Заметку восстановили: если её удаление ещё не ушло — просто снимаем его. */
    @Synchronized
    fun restored(context: Context, uuid: String) = edit(context) { deletes, restores ->
        if (!deletes.remove(uuid)) restores.add(uuid)
    }

    @Synchronized
    fun pendingDeletes(context: Context): Set<String> = read(context, KEY_DELETES)

    @Synchronized
    fun pendingRestores(context: Context): Set<String> = read(context, KEY_RESTORES)

    /** Эти uuid отправлены — убрать из обоих журналов. */
    @Synchronized
    fun sent(context: Context, uuids: Collection<String>) = edit(context) { deletes, restores ->
        deletes.removeAll(uuids.toSet()); restores.removeAll(uuids.toSet())
    }

    // --- Журнал удалённых папок ---

    /** Запомнить удаление папки — до отправки. Дедуп через set. */
    @Synchronized
    fun folderDeleted(context: Context, uuid: String) {
        // Read, add and commit happen under the object lock, so concurrent folder deletions are
        // not lost.
        val set = read(context, KEY_FOLDER_DELETES)
        set.add(uuid)
        sp(context).edit().putString(KEY_FOLDER_DELETES, JSONArray(set.toList()).toString()).commit()
    }

    @Synchronized
    fun pendingFolderDeletes(context: Context): Set<String> = read(context, KEY_FOLDER_DELETES)

    @Synchronized
    fun folderDeletesSent(context: Context, uuids: Collection<String>) {
        val set = read(context, KEY_FOLDER_DELETES)
        set.removeAll(uuids.toSet())
        sp(context).edit().putString(KEY_FOLDER_DELETES, JSONArray(set.toList()).toString()).commit()
    }

    /**
     * Each call builds a new set, so callers may change the result without touching storage.
     */
    private fun read(context: Context, key: String): MutableSet<String> {
        val arr = try {
            JSONArray(sp(context).getString(key, null) ?: "[]")
        } catch (e: Throwable) {
            // Unparseable JSON reads as an empty journal; the next write then overwrites the
            // stored value.
            JSONArray()
        }
        // Empty strings are dropped and duplicates collapse into the set.
        return (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() }.toMutableSet()
    }

    /** Один read→modify→write обоих журналов — в одном commit. */
    private fun edit(
        context: Context,
        block: (deletes: MutableSet<String>, restores: MutableSet<String>) -> Unit,
    ) {
        // No lock here: the read-modify-write is serialized only because every caller is
        // @Synchronized on SyncStore.
        val deletes = read(context, KEY_DELETES)
        val restores = read(context, KEY_RESTORES)
        block(deletes, restores)
        sp(context).edit()
            .putString(KEY_DELETES, JSONArray(deletes.toList()).toString())
            .putString(KEY_RESTORES, JSONArray(restores.toList()).toString())
            .commit()
    }
}
