/*
 * Wraps ChatSession.retry as a plain no-argument callback.
 */
package ru.tordevik.app.ui.chat

internal class ChatRetryAction(private val session: ChatSession) : () -> Unit {
    override fun invoke() { session.retry() }
}
