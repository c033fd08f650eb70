package ru.tordevik.app.ui.home

import ru.tordevik.app.data.Note

/** Callbacks for the actions available on a note. */
class NoteActions(
    val open: (Note) -> Unit,
    val moveToFolder: (Note) -> Unit,
    val delete: (Note) -> Unit,
    val togglePin: (Note) -> Unit,
)
