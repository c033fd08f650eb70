package ru.tordevik.app.data

/** A half-open range [start, end) of text, e.g. a bold run in [RichText]. */
data class Span(val start: Int, val end: Int)
