package ru.tordevik.app.capture

import android.graphics.Bitmap
import ru.tordevik.app.data.NoteCategory

/** UI state of the quick-capture screen shown by [QuickCaptureActivity]. */
data class CaptureUiState(
    val mode: QuickCaptureActivity.Mode,
    val text: String,
    val voiceState: QuickCaptureActivity.VoiceState,
    val levels: List<Float>,
    val elapsedMs: Long,
    val recordedMs: Long,
    val playing: Boolean,
    val message: String?,
    val sharedText: String?,
    val sharedImage: Bitmap?,
    val canSend: Boolean,
    val hidden: Boolean = false,
    val paused: Boolean = false,
    val category: NoteCategory? = null,
    val folder: CaptureFolder? = null,
    val folders: List<CaptureFolder> = emptyList(),
    val suggestedDue: Long? = null,
    val suggestedAllDay: Boolean = false,
    val dueAt: Long? = null,
    val dueAllDay: Boolean = false,
)
