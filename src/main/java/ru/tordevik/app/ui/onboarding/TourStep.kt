package ru.tordevik.app.ui.onboarding

/**
 * Шаги онбординга по порядку.
 * Главный поток: [HOOK] → [DEMO] → [PARSED] → [CAPTURE] → [NOTIFY] → [SIGN_IN] →
 * [QUEST] → [FINALE] → [DONE].
 */
enum class TourStep(val analytics: String) {
    /**
     * Names are persisted and ordinals sent to analytics, so renaming or reordering affects both.
     */
    HOOK("hook"),
    DEMO("demo_note"),
    PARSED("parsed"),
    CAPTURE("capture_setup"),
    NOTIFY("notifications"),
    SIGN_IN("sign_in"),
    QUEST("quest"),
    FINALE("finale"),
    DONE("done");
}
