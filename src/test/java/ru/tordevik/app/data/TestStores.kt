package ru.tordevik.app.data

import android.content.Context

/**
 * NotesStore is one object for the whole test JVM and loads only once: each case drops what it holds
 * in memory and reads [context]'s files again, as the app does after a restart.
 */
fun reloadNotesStore(context: Context) {
    for (field in listOf("file", "appContext")) {
        NotesStore::class.java.getDeclaredField(field).apply { isAccessible = true }.set(NotesStore, null)
    }
    NotesStore.notes.clear()
    NotesStore.folderList.clear()
    NotesStore.init(context)
}
