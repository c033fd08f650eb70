/*
 * Lists five channels through which the app brings saved thoughts back to the user. Each has a
 * display title and a one-line hint, and the enum is internal to its module.
 */
package ru.tordevik.app.ui.profile

/**
 * Каналы, которыми tordevik возвращает мысли: напоминалка о сроках, мягкий повод
 * записать, будильник «на дела» и ответы ассистента.
 */
internal enum class ReturnChannel(
    val title: String,
    val hint: String,
) {
    DUE_REMINDERS(
        title = "Напоминания о сроках",
        hint = "Перед задачей или событием и в «Напомнить» у заметки",
    ),
    /**
     * The hint is two string literals joined with +, which form one sentence with a single space
     * after the dash.
     */
    ALARM(
        title = "Будильник на дела",
        hint = "Без него о деле придёт уведомление. С ним в то же время зазвонит будильник — " +
            "пока не выключишь",
    ),
    MIND_PROMPT(
        title = "«Что у тебя на уме?»",
        hint = "Пару дней без записей — мягкий повод записать мысль",
    ),
    TASKS(
        title = "Дела",
        hint = "Все задачи и события из заметок — списком и в календаре",
    ),
    CHAT(
        title = "Ассистент",
        hint = "Поиск → «Спросить ассистента»: ответ по заметкам со ссылками на них",
    ),
}
