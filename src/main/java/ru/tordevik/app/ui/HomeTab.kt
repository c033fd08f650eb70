/*
 * Defines the home screen tabs, each with its Russian caption.
 */
package ru.tordevik.app.ui

enum class HomeTab(val label: String) {
    ALL("Всё"),
    NOTES("Заметки"),
    TASKS("Задачи"),
    EVENTS("События"),
    FOLDERS("Папки"),
}
