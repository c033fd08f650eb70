/*
 * Draws each lazy-list entry by index as a TaskRow, using the shared actions and the current time.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ru.tordevik.app.data.AgendaGroup
import ru.tordevik.app.data.AgendaItem

private class TaskItemContent(private val items: List<Any>, private val actions: TaskActions, private val now: Long, private val group: AgendaGroup) :
    @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The cast throws ClassCastException when the element is not an AgendaItem.
        val item = items[index] as AgendaItem
        // The day is hidden only in the TODAY group.
        TaskRow(item, actions, now, showDay = group != AgendaGroup.TODAY)
    }
}
