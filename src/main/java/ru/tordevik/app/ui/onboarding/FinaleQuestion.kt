/*
 * Defines the finale screen's questions, each pairing a Russian question title with a short
 * analytics id string.
 */
package ru.tordevik.app.ui.onboarding

/** Вопросы финального экрана. */
enum class FinaleQuestion(
    val title: String,
    /** id для аналитики. */
    val analytics: String,
) {
    THOUGHT("А если это не дело, а просто мысль?", "thought"),
    AI("Как обсудить записанное со своим ИИ?", "ai"),
    FIND("Как потом найти записанное?", "find"),
}
