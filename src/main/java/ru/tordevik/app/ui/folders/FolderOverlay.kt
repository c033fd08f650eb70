package ru.tordevik.app.ui.folders

import androidx.compose.ui.geometry.Rect

// Одиночный слот оверлеев: открыт ровно один лист/меню за раз.
sealed interface FolderOverlay {
    /** Меню папки [name], привязанное к [bounds]; [compact] — компактный вариант. */
    data class Menu(val name: String, val bounds: Rect,
                    val compact: Boolean = false) : FolderOverlay
    /**
     * The flag defaults to false, so Settings(name) is the plain form.
     */
    data class Settings(val name: String, val rename: Boolean = false) : FolderOverlay
    /**
     * fromSettings defaults to false, so Delete(name) is the plain form.
     */
    data class Delete(val name: String, val fromSettings: Boolean = false) : FolderOverlay
    /**
     * Carries no folder name; as a data object it is one shared instance.
     */
    data object New : FolderOverlay
    /** Перемещение заметок [ids] в папку. */
    data class MoveNotes(val ids: List<Long>) : FolderOverlay
    /** Лист кандидатов для папки [name]. */
    data class Candidates(val name: String) : FolderOverlay
}
