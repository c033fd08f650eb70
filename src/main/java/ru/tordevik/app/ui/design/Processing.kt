package ru.tordevik.app.ui.design

/** Стадия обработки заметки. */
enum class Processing {
    NONE,
    TRANSCRIBING,
    PARSING,
    WAITING,
}
