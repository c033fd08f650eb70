/*
 * Adapts the held FragmentController into a () -> Unit callback; each invocation forwards the
 * decline.
 */
package ru.tordevik.app.ui.note

/** Отклонение подсказки через [FragmentController.declineSuggestion]. */
internal class DeclineSuggestionAction(
    private val fragments: FragmentController,
) : () -> Unit {
    override fun invoke(): Unit = fragments.declineSuggestion()
}
