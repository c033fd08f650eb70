package ru.tordevik.app.data

/**
 * Состояние расшифровки аудио заметки: [NONE], [IN_PROGRESS], [DONE].
 */
enum class TranscriptionStatus { NONE, IN_PROGRESS, DONE }
