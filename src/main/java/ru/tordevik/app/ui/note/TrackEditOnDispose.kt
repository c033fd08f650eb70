package ru.tordevik.app.ui.note

import androidx.compose.runtime.DisposableEffectResult
import ru.tordevik.app.data.Note

/** При уходе с экрана отмечает правку исходной заметки, если она была. */
class TrackEditOnDispose(
    private val initial: Note?,
) : DisposableEffectResult {
    override fun dispose() {
        // When initial is null, nothing is recorded.
        initial?.let(::trackEdit)
    }
}
