/*
 * Renders the older notes list. Incoming notes are filtered by the selected tab and sorted
 * pinned-first, then newest. A non-blank query only reorders them with the search comparator and
 * never removes any. Then one branch is chosen: an empty state, a lazy column of task rows on the
 * TASKS tab, or a two-lane staggered grid. In the grid, FOLDERS is split into alphabetical folder
 * sections. Delete and pin changes go straight to the stores through private helpers. Navigation
 * and creation go out through callbacks, and the "+" button passes the tab's category.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteOrganizer
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.AccentFab
import ru.tordevik.app.ui.design.EmptyState
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.notesCount
import ru.tordevik.app.ui.theme.Ds

/** Какие заметки показывает вкладка. */
internal fun HomeTab.matches(note: Note): Boolean = when (this) {
    // A note can match several tabs at once: a task with a folder shows under ALL, TASKS and
    // FOLDERS.
    HomeTab.ALL -> true
    HomeTab.NOTES -> note.isPlain()
    HomeTab.TASKS -> note.category == NoteCategory.TASK
    HomeTab.EVENTS -> note.category == NoteCategory.EVENT
    // Any non-null folder counts, including an empty name; such notes are grouped under the ""
    // section header.
    HomeTab.FOLDERS -> note.folder != null
}

/** Тип новой заметки с «+» на вкладке; null — определит сам разбор. */
private fun HomeTab.category(): NoteCategory? = when (this) {
    // ALL and FOLDERS fall to else and give null, so the new note's type is left to the parser.
    HomeTab.NOTES -> NoteCategory.THOUGHT
    HomeTab.TASKS -> NoteCategory.TASK
    HomeTab.EVENTS -> NoteCategory.EVENT
    else -> null
}

/** Удаляет заметку вместе с её чатом. */
private fun deleteNote(note: Note) {
    // The chat is cleared by note.id before the note itself is removed; both helpers are passed as
    // callbacks to rows and cards.
    ChatStore.clear(note.id)
    NotesStore.remove(note)
}

private fun togglePin(note: Note) {
    // Saves a copy with the flag flipped; because pinned notes sort first, the card moves once the
    // updated list reaches this screen.
    NotesStore.update(note.copy(pinned = !note.pinned))
}

/**
 * Старый список заметок: вкладки «Всё / Заметки / Задачи / События / Папки», сетка карточек
 * (задачи — строками со свайпом: вправо — выполнено, влево — удалить), поиск поднимает
 * совпадения наверх, «+» создаёт запись типа вкладки.
 */
@Composable
fun LegacyHomeScreen(
    notes: List<Note>,
    tab: HomeTab,
    onTab: (HomeTab) -> Unit,
    onOpenNote: (Note) -> Unit,
    onOpenCategory: (NoteCategory?) -> Unit,
    onMenu: () -> Unit,
    onBack: () -> Unit,
    onUpcoming: () -> Unit,
    onReview: () -> Unit,
) {
    // Held with remember only, so the query survives recomposition but is lost when the screen
    // leaves composition.
    var query by remember { mutableStateOf("") }
    // Recomputed only when notes changes, not when the tab or query changes.
    val related = remember(notes) { NoteOrganizer.relatedCounts(notes) }
    // Закреплённые сверху, дальше новые; совпадения с поиском — перед остальными.
    val shown = notes.filter { tab.matches(it) }
        .sortedWith(compareByDescending<Note> { it.pinned }.thenByDescending { it.createdAt })
        .let { if (query.isBlank()) it else it.sortedWith(NotesMasonrySearchComparator(query.trim())) }

    // A Box is used so the floating button can sit over the list at the bottom end.
    Box(Modifier.fillMaxSize().background(Ds.colors.background)) {
        Column(Modifier.fillMaxSize()) {
            // The trailing slot holds three actions: upcoming, the day's review and the menu.
            TopBar("Записи", onBack) {
                IconButton48(R.drawable.ic_m_event, "Скоро", onUpcoming)
                IconButton48(R.drawable.ic_m_task_alt, "Итоги дня", onReview)
                IconButton48(R.drawable.ic_m_more_vert, "Меню", onMenu)
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips follow the enum order; the selected one gets accent text on a 12% accent
                // background.
                HomeTab.entries.forEach { t ->
                    val on = t == tab
                    Text(
                        t.label,
                        style = Ds.type.subheadlineStrong,
                        color = if (on) Ds.colors.accent else Ds.colors.labelSecondary,
                        modifier = Modifier
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (on) Ds.colors.accent.copy(alpha = 0.12f) else Ds.colors.field)
                            .clickable { onTab(t) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
            // Each keystroke updates query, which recomputes shown on the next composition.
            BasicTextField(
                value = query,
                onValueChange = { query = it },
                singleLine = true,
                textStyle = Ds.type.body.copy(color = Ds.colors.labelPrimary),
                cursorBrush = SolidColor(Ds.colors.accent),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Ds.colors.field)
                    .padding(12.dp),
                decorationBox = { inner ->
                    Box {
                        // The placeholder checks isEmpty, not isBlank, so typing a single space
                        // hides it, yet the list is still treated as unsearched.
                        if (query.isEmpty()) Text("Поиск", style = Ds.type.body, color = Ds.colors.placeholder)
                        inner()
                    }
                },
            )
            // Three-way choice: nothing to show, the task list, or the grid for every other tab.
            when {
                // Because search only reorders, this appears only when the tab itself matches no
                // notes, never as a "no results" screen.
                shown.isEmpty() -> EmptyState(
                    "Пока пусто",
                    "Нажми «+», чтобы добавить запись",
                    Modifier.padding(top = 48.dp),
                )
                // Tasks are laid out as a single column of rows instead of the grid; the row
                // builder gets the same shown list that the items call indexes into.
                tab == HomeTab.TASKS -> {
                    val rows = TaskListItem(shown, ::deleteNote, onOpenNote)
                    // The 96 dp bottom padding leaves room at the end of the list, where the
                    // floating button sits.
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by uuid, so a row keeps its state when pinning or
                        // searching reorders the list.
                        items(
                            shown.size,
                            key = ItemKeyAt({ it.uuid }, shown),
                            contentType = ItemContentTypeAt(NullContentType, shown),
                        ) { index -> with(rows) { Content(index) } }
                    }
                }
                else -> LazyVerticalStaggeredGrid(
                    columns = StaggeredGridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 8.dp, end = 8.dp, bottom = 96.dp),
                ) {
                    // Sections come from a sorted map, so folders appear in String order
                    // (case-sensitive), and each note appears under exactly one folder.
                    if (tab == HomeTab.FOLDERS) {
                        // orEmpty only matters for the type; on this tab every folder is non-null.
                        shown.groupBy { it.folder.orEmpty() }.toSortedMap().forEach { (folder, inFolder) ->
                            folderSection(folder, inFolder, related, onOpenNote)
                        }
                    } else {
                        // The type chip is shown only on the ALL tab, where mixed types sit side
                        // by side.
                        val cell = NotesMasonryItemContent(shown, tab == HomeTab.ALL, onOpenNote, ::deleteNote, ::togglePin, related)
                        // Every note takes one lane of the two-column grid; keys are again uuids.
                        items(
                            shown.size,
                            key = NotesMasonryItemKey({ it.uuid }, shown),
                            contentType = NotesMasonryItemType(shown),
                            span = NotesMasonryItemSpan({ StaggeredGridItemSpan.SingleLane }, shown),
                        ) { index -> cell(this, index) }
                    }
                }
            }
        }
        // On ALL and FOLDERS, category() is null, so onOpenCategory receives null.
        AccentFab(
            R.drawable.ic_m_add,
            "Новая запись",
            { onOpenCategory(tab.category()) },
            Modifier.align(Alignment.BottomEnd).navigationBarsPadding().padding(20.dp),
        )
    }
}

/** Папка во вкладке «Папки»: заголовок во всю ширину и её заметки под ним. */
private fun LazyStaggeredGridScope.folderSection(
    folder: String,
    notes: List<Note>,
    related: Map<Long, Int>,
    onOpenNote: (Note) -> Unit,
) {
    // The "folder/" prefix keeps header keys apart from note uuid keys in the one shared grid;
    // FullLine stretches the header across both lanes.
    item(key = "folder/$folder", span = StaggeredGridItemSpan.FullLine) {
        Row(Modifier.padding(start = 8.dp, top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.Bottom) {
            // The folder name is followed by its note count in a smaller muted style.
            Text(folder, style = Ds.type.title3, color = Ds.colors.title)
            Text(
                notesCount(notes.size),
                style = Ds.type.footnote,
                color = Ds.colors.muted,
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
    // Category chips are always on here, since a folder can mix notes of every type.
    val cell = NotesMasonryNestedItemContent(notes, true, onOpenNote, ::deleteNote, ::togglePin, related)
    // All sections share one grid, so each uuid must be unique across the whole tab, not only
    // within a folder.
    items(
        notes.size,
        key = NotesMasonryNestedItemKey({ it.uuid }, notes),
        contentType = NotesMasonryNestedItemType(notes),
        span = NotesMasonryNestedItemSpan({ StaggeredGridItemSpan.SingleLane }, notes),
    ) { index -> cell(this, index) }
}
