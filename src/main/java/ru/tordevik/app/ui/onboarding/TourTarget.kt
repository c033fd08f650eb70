package ru.tordevik.app.ui.onboarding

/**
 * Элементы UI, которые тур может подсвечивать.
 */
enum class TourTarget { PLUS, TASKS_TAB, SEARCH, NOTE, DEMO_TASK }
