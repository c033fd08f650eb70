package ru.tordevik.app.ui.note

import ru.tordevik.app.data.LineType

/** One style choice: a line type with its label and optional icon. */
internal data class StyleOption(
    val type: LineType,
    val label: String,
    /** Optional icon resource; null for none. */
    val icon: Int? = null,
)
