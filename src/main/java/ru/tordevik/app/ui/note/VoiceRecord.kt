package ru.tordevik.app.ui.note

/** Голосовая запись: подпись и текст. */
internal data class VoiceRecord(val label: String, val text: String)
