package ru.tordevik.app.ui.profile

/** Действие карточки: подпись кнопки, готово ли уже, пояснение,
 * а также что делать по нажатию. */
internal data class WayAction(
    val label: String?,
    val done: Boolean,
    val note: String? = null,
    val run: () -> Unit = {},
)
