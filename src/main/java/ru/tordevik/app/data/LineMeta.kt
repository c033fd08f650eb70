package ru.tordevik.app.data

/**
 * The defaults give a plain, unchecked text line with no link data.
 */
data class LineMeta(
    val type: LineType = LineType.TEXT,
    val checked: Boolean = false,
    val url: String? = null,        // у ссылки — адрес
    val title: String? = null,      // у ссылки — заголовок страницы
    val fragment: Long? = null,
    val suggested: Boolean = false,
)
