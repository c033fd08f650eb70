package ru.tordevik.app.data

/** Вставляемый блок: заголовок и пункты. */
data class SmartInsert(val heading: String, val items: List<String>)
