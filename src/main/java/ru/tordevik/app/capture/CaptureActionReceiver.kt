/*
 * Handles the capture notification's two buttons. A reply typed in the notification shade is
 * trimmed and saved as a text note with the NOTIFICATION source, while blank input just restores
 * the idle notification. An undo action passes the note id to Capture.undo and then shows the idle
 * notification, with the "Отменено" message only when the removal succeeded.
 */
package ru.tordevik.app.capture

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import ru.tordevik.app.data.CaptureSource

/**
 * Обрабатывает кнопки уведомления захвата: ответ прямо из шторки (RemoteInput)
 * и отмену последней сохранённой записи.
 */
class CaptureActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_REPLY -> {
                val reply = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence("key_text_reply")?.toString()?.trim()
                if (!reply.isNullOrEmpty()) {
                    Capture.saveText(context, reply, CaptureSource.NOTIFICATION)
                } else {
                    // Пустой ввод — возвращаем уведомление в исходное состояние.
                    CaptureNotification.showIdle(context)
                }
            }
            ACTION_UNDO -> {
                // A missing extra yields -1. Capture.undo returns false when no note has that id
                // or its 10-minute window has passed.
                val id = intent.getLongExtra(EXTRA_NOTE_ID, -1L)
                val undone = Capture.undo(context, id)
                CaptureNotification.showIdle(context, if (undone) "Отменено" else null)
            }
        }
    }

    companion object {
        const val ACTION_REPLY = "ru.tordevik.app.ACTION_REPLY"
        const val ACTION_UNDO = "ru.tordevik.app.ACTION_UNDO"
        const val EXTRA_NOTE_ID = "note_id"
    }
}
