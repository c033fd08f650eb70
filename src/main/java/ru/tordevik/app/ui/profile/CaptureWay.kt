/*
 * Lists four quick ways to start recording a thought without opening the app. Each pairs a display
 * title with a Russian instruction for trying it.
 */
package ru.tordevik.app.ui.profile

/** Все быстрые способы вызвать запись мысли — без открытия приложения. */
enum class CaptureWay(
    val title: String,
    val tryIt: String,
) {
    /**
     * Entries are declared in this order, so values() returns them in this order.
     */
    WIDGET(
        title = "Виджет",
        tryIt = "Сверни tordevik и нажми микрофон на виджете",
    ),
    LOCKSCREEN(
        title = "Экран блокировки",
        tryIt = "Заблокируй телефон и нажми «Голос» в уведомлении tordevik",
    ),
    TILE(
        title = "Шторка",
        tryIt = "Свайпни шторку и нажми «Записать мысль»",
    ),
    GESTURE(
        title = "Жест",
        tryIt = "В любом приложении нарисуй Z от зоны у края",
    ),
}
