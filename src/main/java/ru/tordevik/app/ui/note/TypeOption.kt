package ru.tordevik.app.ui.note

import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.NoteCategory

/** Пункт выбора типа заметки: (категория, заголовок, подпись, цвет плитки). */
internal data class TypeOption(
    val category: NoteCategory,
    val title: String,
    val hint: String,
    val tile: FolderColor
)
