package ru.tordevik.app.ui.design

// Пункт чеклиста: номер строки, текст и отметка о выполнении.
internal data class CheckItem(val line: Int, val text: String, val done: Boolean)
