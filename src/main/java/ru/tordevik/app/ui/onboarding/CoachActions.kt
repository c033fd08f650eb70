package ru.tordevik.app.ui.onboarding

/** Действия под облачком. */
class CoachActions(
    val primary: String? = null,
    val onPrimary: () -> Unit = {},
    val onSkip: (() -> Unit)? = null,
    val skipLabel: String = "Пропустить обучение",
)
