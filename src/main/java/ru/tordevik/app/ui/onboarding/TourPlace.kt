package ru.tordevik.app.ui.onboarding

/** Где сейчас пользователь — вкладка или контекст для тура. */
enum class TourPlace { BOARD, TASKS, NOTE, CHAT, OTHER }
