package ru.tordevik.app.ui.onboarding

/** Стадии демо-заметки. */
enum class DemoStage { NONE, EDITING, RAW, PARSED }
