package ru.tordevik.app

import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.ui.note.NotePreset

/**
 * Unified navigation destination: one type for both the root tabs and every pushed screen
 * (see [ru.tordevik.app.ui.nav.Navigator]).
 */
sealed interface Screen {
    /**
     * Data objects give value-like equals and toString; each destination has exactly one instance.
     */
    data object Home : Screen
    data object LegacyHome : Screen
    data object Review : Screen
    data object Tasks : Screen
    data object Upcoming : Screen
    data object WeeklyDigest : Screen
    data object Chat : Screen
    data object Profile : Screen
    /**
     * AI chat destination; [quote] optionally carries a quoted passage.
     */
    data class AiChat(val id: Long, val quote: String? = null) : Screen
    data object AiConnect : Screen
    data object ReminderSettings : Screen
    data object CaptureSettings : Screen
    data object GestureSettings : Screen
    data object About : Screen
    /**
     * id is nullable, and folder and preset default to null, so Note(null) is valid.
     */
    data class Note(val id: Long?, val folder: String? = null, val preset: NotePreset? = null) : Screen
    data class Edit(val id: Long?, val category: NoteCategory? = null) : Screen
    /**
     * Unlike Note and Edit, Detail always requires an id.
     */
    data class Detail(val id: Long) : Screen
    data object AllFolders : Screen
    /**
     * Keyed by name only: two Folder screens with the same name compare equal.
     */
    data class Folder(val name: String) : Screen
}
