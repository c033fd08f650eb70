package ru.tordevik.app.data

/** Тип строки. */
enum class LineType { TEXT, HEADING, BULLET, CHECK, QUOTE, LINK }
