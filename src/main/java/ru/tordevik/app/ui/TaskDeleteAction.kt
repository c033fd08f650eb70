/*
 * Binds one task to onDelete as a no-argument callback that passes that task on.
 */
package ru.tordevik.app.ui

import ru.tordevik.app.data.Note

private class TaskDeleteAction(
    private val onDelete: (Note) -> Unit,
    private val task: Note
) : () -> Unit {
    override fun invoke() {
        onDelete(task)
    }
}
