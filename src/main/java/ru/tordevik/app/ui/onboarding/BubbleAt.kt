package ru.tordevik.app.ui.onboarding

/** Куда приклеить облачко относительно дырки. */
enum class BubbleAt {
    /**
     * Placement not fixed, unlike BOTTOM and TOP.
     */
    AUTO,
    BOTTOM,
    TOP,
}
