package ru.tordevik.app.ui.folders

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Состояние оверлеев папок: открытый лист/меню или null, если ничего не открыто.
class FolderUi {
    /**
     * Compose state, so every assignment recomposes readers; null means nothing is open.
     */
    var overlay: FolderOverlay? by mutableStateOf(null)
    fun close() { overlay = null }
}
