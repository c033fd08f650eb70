package ru.tordevik.app.ui.note

/**
 * Параметры лейбла: длительность, тихий ли он и можно ли по нему тапнуть.
 */
data class LabelInfo(
    val durationMs: Long,
    val quiet: Boolean,
    val clickable: Boolean = true,
)
