/*
 * Lets the held FragmentController serve as a plain () -> Unit callback for accepting.
 */
package ru.tordevik.app.ui.note

/** Принятие подсказки через [FragmentController.acceptSuggestion]. */
internal class AcceptSuggestionAction(
    private val fragments: FragmentController,
) : () -> Unit {
    override fun invoke(): Unit = fragments.acceptSuggestion()
}
