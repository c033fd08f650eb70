package ru.tordevik.app.capture

/**
 * Рамка обрезки в долях кадра. Доли, не пиксели — от разрешения фото
 * не зависит.
 */
data class CropBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    companion object {
        /**
         * Whole frame: left and top 0, right and bottom 1.
         */
        val ALL = CropBox(0f, 0f, 1f, 1f)
    }
}
