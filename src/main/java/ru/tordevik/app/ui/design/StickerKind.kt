/*
 * Lists the seven kinds a sticker can have.
 */
package ru.tordevik.app.ui.design

/**
 * Тип стикера.
 */
enum class StickerKind {
    NOTE,
    PHOTO,
    TASK,
    CHECKLIST,
    REMINDER,
    EVENT,
    ITEMS,
}
