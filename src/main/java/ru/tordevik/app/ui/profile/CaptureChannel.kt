/*
 * Lists the ways a note can be captured, each with a title and a hint in Russian shown to the
 * user. Declaration order fixes each entry's ordinal and the order of entries and values().
 */
package ru.tordevik.app.ui.profile

/** One way to capture a note, with its title and hint. */
enum class CaptureChannel(val title: String, val hint: String) {
    /**
     * Declared first, so it comes first in iteration. Its hint says voice and lock-screen capture
     * don't work without these permissions.
     */
    PERMISSIONS(
        title = "Микрофон и уведомления",
        hint = "Без них не работают голос и запись с блокировки",
    ),
    NOTIFICATION(
        title = "Уведомление быстрой записи",
        hint = "«Голос» и «Текст» в шторке и на блокировке",
    ),
    WIDGET(
        title = "Виджет на рабочем столе",
        hint = "Запись в одно касание",
    ),
    TILE(
        title = "Плитка в шторке",
        hint = "Свайп вниз — и говори, даже на блокировке",
    ),
    SHORTCUTS(
        title = "Ярлыки иконки",
        hint = "Удерживай иконку tordevik — «Голосом» или «Текстом»",
    ),
    SHARE(
        title = "Из других приложений",
        hint = "«Поделиться» → tordevik или выдели текст → «В tordevik»",
    ),
    GESTURE(
        title = "Жесты",
        hint = "Нарисуй букву поверх любого приложения — откроется запись",
    ),
    /**
     * Its hint limits this channel to a connected assistant that has write access.
     */
    ASSISTANT(
        title = "Из ИИ-ассистента",
        hint = "Подключённый ассистент с правом записи сохраняет мысли прямо из чата",
    ),
}
