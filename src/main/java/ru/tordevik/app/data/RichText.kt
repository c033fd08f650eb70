package ru.tordevik.app.data

/** Текст заметки с разметкой строк и жирными фрагментами. */
data class RichText(
    val text: String,
    val lines: List<LineMeta>,
    val bold: List<Span>,
)
