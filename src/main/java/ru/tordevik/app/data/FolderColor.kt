/*
 * Defines the five fixed folder colours. Each has a display label and five shade values kept as
 * Long constants. Folder saves the constant's name and reads it back with valueOf, so renaming a
 * constant makes saved folders fall back to YELLOW.
 */
package ru.tordevik.app.data

/** Пять цветов папки. */
enum class FolderColor(
    val label: String,
    /** тёмный оттенок */
    val dark: Long,
    /** основной оттенок */
    val mid: Long,
    /** светлый оттенок */
    val light: Long,
    /** насыщенный образец цвета */
    val swatch: Long,
    /** самый светлый оттенок */
    val sticker: Long,
) {
    YELLOW(
        "Жёлтый", dark = 0xFFE3C57F, mid = 0xFFEBD49A, light = 0xFFF6E6BC,
        swatch = 0xFFDDB75E, sticker = 0xFFFBF3DE,
    ),
    PINK(
        "Розовый", dark = 0xFFE5A99B, mid = 0xFFEDBFB4, light = 0xFFF7DCD4,
        swatch = 0xFFEB8C80, sticker = 0xFFFBEEEA,
    ),
    BLUE(
        "Голубой", dark = 0xFF9FBBD9, mid = 0xFFB9CDE3, light = 0xFFD8E4F1,
        swatch = 0xFF8CADE0, sticker = 0xFFECF1F8,
    ),
    GREEN(
        "Зелёный", dark = 0xFFA6CB9C, mid = 0xFFBFD9B8, light = 0xFFDDEBD8,
        swatch = 0xFF8FBF83, sticker = 0xFFEEF5EC,
    ),
    LAVENDER(
        "Лавандовый", dark = 0xFFBFAEDD, mid = 0xFFD3C6E8, light = 0xFFE7DFF3,
        swatch = 0xFFA996D8, sticker = 0xFFF3EFF9,
    ),
}
