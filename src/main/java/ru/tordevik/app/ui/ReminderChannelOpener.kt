/*
 * Wraps openReminderChannel as a no-argument callback that reuses the stored context.
 */
package ru.tordevik.app.ui

import android.content.Context

internal class ReminderChannelOpener(
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        openReminderChannel(context)
    }
}
