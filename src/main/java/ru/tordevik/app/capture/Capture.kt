package ru.tordevik.app.capture

import android.content.Context
import android.net.Uri
import android.content.Intent
import android.widget.Toast
import java.io.File
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.analytics.EntryPoints
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.NoteKind
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.SyncStatus
import ru.tordevik.app.data.TranscriptionStatus
import ru.tordevik.app.reminder.ReminderScheduler
import ru.tordevik.app.sync.SyncWorker

/**
 * Сохранение контента из точек быстрого входа: текст, голос и изображения.
 * Каждая запись получает метку источника, отправляется в аналитику и может быть отменена
 * в течение `UNDO_WINDOW_MS`.
 */
object Capture {

    /** Intent extra — `CaptureSource.name`, читается `sourceOf`. */
    const val EXTRA_SOURCE = "ru.tordevik.app.SOURCE"

    /** Intent extra с категорией заметки. */
    const val EXTRA_CATEGORY = "ru.tordevik.app.CATEGORY"

    /** Окно undo для всех входов — 10 минут. */
    const val UNDO_WINDOW_MS = 10 * 60 * 1000L

    /**
     * Matching is exact and case-sensitive against enum names. A missing extra, a null intent or
     * an unknown name all return `default`.
     */
    fun sourceOf(intent: Intent?, default: CaptureSource): CaptureSource {
        val name = intent?.getStringExtra(EXTRA_SOURCE) ?: return default
        return CaptureSource.entries.firstOrNull { it.name == name } ?: default
    }

    /**
     * Копирует изображение из `uri` во внутренний storage приложения (`filesDir/images/`).
     * Возвращает локальный `File` или `null`, если источник недоступен/копирование упало.
     */
    fun copyImage(context: Context, uri: Uri): File? = runCatching {
        // The file name is the current time in ms plus ".img", with no check for an existing file.
        val dir = File(context.filesDir, "images").apply { mkdirs() }
        val target = File(dir, "${System.currentTimeMillis()}.img")
        // If the resolver gives no stream, `!!` throws, and runCatching turns that into a null
        // return like any other copy error.
        context.contentResolver.openInputStream(uri)!!.use { input ->
            target.outputStream().use { input.copyTo(it) }
        }
        target
    }.getOrNull()

    /**
     * Сохраняет текст как `Note` с заданным `source` (и опциональным `imagePath`/
     * `category`), ставит напоминание, синхронизацию и показывает подтверждение.
     */
    fun saveText(
        context: Context,
        text: String,
        source: CaptureSource,
        imagePath: String? = null,
        category: NoteCategory? = null,
        extras: Extras = Extras(),
    ): Note {
        // Initialisation comes before `newId` and `add`, which use the store.
        NotesStore.init(context)
        // Title and body both use the trimmed text, so the first line carries no leading blank
        // lines.
        val normalized = text.trim()
        // An image note starts as IN_PROGRESS/PENDING. Plain text starts as DONE/LOCAL.
        val note = NotesStore.add(
            Note(
                id = NotesStore.newId(),
                title = Note.firstLine(normalized),
                body = normalized,
                createdAt = System.currentTimeMillis(),
                kind = NoteKind.TEXT,
                category = category,
                categorySource = if (category != null) "user" else null,
                source = source,
                imagePath = imagePath,
                transcriptionStatus = if (imagePath != null) TranscriptionStatus.IN_PROGRESS else TranscriptionStatus.DONE,
                sync = if (imagePath != null) SyncStatus.PENDING else SyncStatus.LOCAL,
            ).with(extras)
        )
        // Дедлайн сразу ставит напоминание.
        ReminderScheduler.sync(context, note)
        // Sync is requested even for LOCAL notes.
        SyncWorker.requestUrgent(context)
        confirm(context, note)
        return note
    }

    /**
     * Голосовая заметка из уже записанного файла. Сразу возвращает `Note` со
     * `sync = PENDING` и `transcriptionStatus = IN_PROGRESS`.
     */
    fun saveVoice(
        context: Context,
        audio: File,
        durationMs: Long,
        source: CaptureSource,
        category: NoteCategory? = null,
        caption: String = "",
        extras: Extras = Extras(),
    ): Note {
        NotesStore.init(context)
        val normalizedCaption = caption.trim()
        val note = NotesStore.add(
            Note(
                id = NotesStore.newId(),
                title = normalizedCaption.ifBlank { "Голосовая заметка" },
                body = normalizedCaption,
                createdAt = System.currentTimeMillis(),
                kind = NoteKind.VOICE,
                category = category,
                categorySource = if (category != null) "user" else null,
                source = source,
                audioPath = audio.absolutePath,
                durationMs = durationMs,
                transcriptionStatus = TranscriptionStatus.IN_PROGRESS,
                sync = SyncStatus.PENDING,
            ).with(extras)
        )
        // Дедлайн сразу становится напоминанием.
        ReminderScheduler.sync(context, note)
        SyncWorker.requestUrgent(context)
        confirm(context, note = note)
        return note
    }

    /**
     * Переносит папку и дедлайн из `extras` в заметку. Для дедлайна «на день»
     * дополнительно добавляет пункт-дело с тем же сроком.
     */
    private fun Note.with(extras: Extras): Note {
        val dueAt = extras.dueAt
        // `folder` is always overwritten from extras, even with null. Without `dueAt`, `allDay` is
        // ignored.
        if (dueAt == null) return copy(folder = extras.folder)
        if (!extras.allDay) return copy(folder = extras.folder, dueAt = dueAt)
        // The item title falls back from title to body's first line to "Дело", so it is never
        // blank.
        val itemTitle = title.ifBlank { Note.firstLine(body) }.ifBlank { "Дело" }
        val item = NoteItem(text = itemTitle, dueAt = dueAt, allDay = true)
        // The item is appended, so existing items are kept.
        return copy(folder = extras.folder, dueAt = dueAt, items = items + item)
    }

    /** Доп. поля, которые может прислать точка входа. */
    data class Extras(
        val folder: String? = null,
        val dueAt: Long? = null,
        val allDay: Boolean = false,
    )

    /**
     * Отменяет запись, если с момента сохранения прошло не больше `UNDO_WINDOW_MS`
     * мс. Возвращает `true` при успехе; `false` — окно истекло или записи нет.
     */
    fun undo(context: Context, id: Long): Boolean {
        NotesStore.init(context)
        val note = NotesStore.get(id) ?: return false
        /**
         * Only an age strictly above 600000 ms rejects the undo, so a note exactly 10 minutes old
         * can still be removed.
         */
        if (System.currentTimeMillis() - note.createdAt > UNDO_WINDOW_MS) return false
        NotesStore.remove(id)
        return true
    }

    /** Отмечает действие вне приложения в аналитике... */
    private fun confirm(context: Context, note: Note) {
        // Analytics fire for every source, including APP, before the APP early return.
        Analytics.actedOutsideApp(EntryPoints.of(note.source))
        // ...а уведомление «Сохранено» показывается только для записей не из самого приложения.
        if (note.source == CaptureSource.APP) return
        CaptureNotification.showSaved(context, note.id)
    }

    fun toast(context: Context, message: String) {
        // The application context keeps the toast from holding a reference to an Activity.
        Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
    }
}
