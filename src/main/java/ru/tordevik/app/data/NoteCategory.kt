package ru.tordevik.app.data

/** A note's category. */
enum class NoteCategory(val label: String) { THOUGHT(""), TASK(""), EVENT("") }
