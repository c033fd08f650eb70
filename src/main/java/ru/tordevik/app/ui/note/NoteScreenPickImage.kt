package ru.tordevik.app.ui.note

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.capture.Capture
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.Snacks

/**
 * Копирует выбранную картинку в фоне и прикрепляет её к заметке [noteId]; если копия не
 * удалась, показывает сообщение.
 */
internal suspend fun pickImageAttach(
    noteId: Long,
    snacks: Snacks,
    context: Context,
    uri: Uri,
) {
    // Copying happens on the IO dispatcher. Attaching or showing the message resumes on the
    // caller's context.
    val file = withContext(Dispatchers.IO) { Capture.copyImage(context, uri) }
    if (file != null) {
        NotesStore.attachImage(noteId, file.absolutePath)
    } else {
        // A null file means the copy failed, and the note is left unchanged.
        snacks.show("Не удалось взять картинку")
    }
}
