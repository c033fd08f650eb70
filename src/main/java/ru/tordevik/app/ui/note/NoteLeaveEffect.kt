package ru.tordevik.app.ui.note

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.sync.EditSessions
import ru.tordevik.app.sync.SyncWorker
import ru.tordevik.app.ui.VoiceNotePlayer

/**
 * Действия при уходе с экрана заметки: сохранение, закрытие сессии правки, остановка
 * плеера и удаление пустого черновика.
 */
class NoteLeaveEffect(
    private val fragments: FragmentController,
    private val player: VoiceNotePlayer,
    private val createdHere: Boolean,
    private val persistNow: State<() -> Unit>,
    private val id: MutableState<Long?>,
    private val appContext: Context?,
) : DisposableEffectResult {
    override fun dispose() {
        // The suggestion is declined first, so the save below doesn't store it.
        fragments.declineSuggestion()
        // The note is saved before NotesStore is read, so the checks below see the latest content.
        persistNow.value()
        // Если сессия правки закрылась, запрашиваем синхронизацию сразу.
        id.value?.let { NotesStore.get(it) }?.let { if (EditSessions.close(it.uuid)) SyncWorker.requestNow(appContext!!) }
        player.stop()
        id.value?.let { VoiceFragments.detach(it) }
        id.value?.let { NotesStore.get(it) }?.let { last ->
            // Пустой черновик удаляется; заметка, созданная на этом экране, расставляется автоматически.
            // A blank title is a normal state (the board shows the text instead), so only the
            // content decides.
            val kept =
                (
                    last.body.isNotBlank() ||
                        last.audioPath != null ||
                        last.imagePath != null ||
                        last.fragments.isNotEmpty() ||
                        editableTitle(last).isNotBlank()
                )
            if (!kept) {
                NotesStore.remove(last.id)
            } else if (createdHere) {
                // Only kept notes created on this screen are auto-placed. Opened existing notes
                // stay where they are.
                NotesStore.autoPlace(last.id)
            }
        }
    }
}
