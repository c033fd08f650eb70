/*
 * Supplies lazy-list item content: a single padded line of muted subheadline text. It tells the
 * user there is nothing scheduled and that the plus button adds a task for this day.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.tordevik.app.ui.theme.Ds

internal val emptyDayHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Дел нет. Нажми «+», чтобы добавить задачу на этот день.",
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        color = Ds.colors.muted,
        style = Ds.type.subheadline,
    )
}
