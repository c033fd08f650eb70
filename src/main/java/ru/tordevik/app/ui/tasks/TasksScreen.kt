/*
 * Composes the "Дела" tab: a top bar with a settings button, a segmented selector over every
 * TasksView entry, and the view matching state.view. Choosing a segment calls state.show, which
 * changes the observable view, and recomposition then picks another branch.
 */
package ru.tordevik.app.ui.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.tordevik.app.R
import ru.tordevik.app.data.Agenda
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.Segmented
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.theme.Ds

/** Экран «Дела»: переключатель Список/Неделя/Месяц + заголовок-шестерёнка. */
@Composable
fun TasksScreen(notes: List<Note>, state: TasksState, actions: TaskActions, onSettings: () -> Unit) {
    // The Agenda is rebuilt only when notes changes by equality, so switching views reuses it.
    val agenda = remember(notes) { Agenda(notes) }

    Column(modifier = Modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar(
            title = "Дела",
            centeredTitle = true,
            actions = {
                IconButton48(
                    icon = R.drawable.ic_m_settings,
                    description = "Настройки",
                    onClick = onSettings,
                )
            },
        )
        Segmented(
            options = TasksView.entries,
            selected = state.view,
            label = { it.label },
            onSelect = state::show,
            modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
        )
        when (state.view) {
            // The list view receives only the scroll-to-top counter; the week and month views take
            // the whole state, including the selected date.
            TasksView.LIST -> TaskListView(agenda, actions, state.scrollToTop)
            TasksView.WEEK -> WeekView(agenda, state, actions)
            TasksView.MONTH -> MonthView(agenda, state, actions)
        }
    }
}
