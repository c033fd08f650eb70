/*
 * Builds the home board as one two-column staggered grid under a top bar. The grid holds a
 * caller-supplied top slot, a folders header with a horizontal strip of folder tiles, and then
 * either an empty placeholder or a header followed by the notes board. Folders come from
 * NotesStore, sorted by creation time. Notes are reordered by boardOrder only when the list
 * changes and are laid out by noteBoard. Long-pressing a folder writes its on-screen bounds into
 * folderUi.overlay so a menu can be drawn in its place, and the bleed modifier lets the folder
 * strip span the full width despite the grid's side padding.
 */
package ru.tordevik.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.tordevik.app.R
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.FolderTile
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.NewFolderTile
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.folders.FolderOverlay
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.folders.frontTitleOf
import ru.tordevik.app.ui.nav.tabBarHeight
import ru.tordevik.app.ui.theme.Ds

/**
 * scrollToTop works as a trigger: the caller changes it to a new positive value to scroll the grid
 * back to the first item, and the default 0 does nothing. topSlot is drawn as the first full-width
 * grid item, so it scrolls with the content instead of staying pinned.
 */
@Composable
fun HomeScreen(
    notes: List<Note>,
    folderUi: FolderUi,
    actions: NoteActions,
    onOpenFolder: (String) -> Unit,
    onAllFolders: () -> Unit,
    onSettings: () -> Unit,
    scrollToTop: Int = 0,
    topSlot: @Composable () -> Unit = {}, // контент в начале скролла, над «Папки»
) {
    // One state object serves both the top bar's scrolled look and the scroll-to-top effect, so
    // both always see the same scroll position.
    val gridState = rememberLazyStaggeredGridState()
    // The effect restarts only when the key changes, so passing the same number twice scrolls
    // once. The positive check skips the initial 0 on first composition.
    LaunchedEffect(scrollToTop) { if (scrollToTop > 0) gridState.animateScrollToItem(0) } // при scrollToTop > 0 — к верху
    // Папки — в порядке создания, свежесозданная — последней.
    val folders = NotesStore.folderList.sortedBy { it.createdAt }
    // Порядок заметок на доске (см. boardOrder/noteBoard), пересчитывается при смене списка.
    val boardNotes = remember(notes) { boardOrder(notes) }
    // Нижний инсет системной навигации.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    Box(
        Modifier.fillMaxSize().background(Ds.colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // canScrollBackward becomes true as soon as the grid has moved off its top, which lets
            // the bar change its look while content is under it.
            TopBar(
                "tordevik", scrollable = true, scrolled = gridState.canScrollBackward,
                actions = {
                    IconButton48(R.drawable.ic_m_settings, "Настройки", onSettings)
                },
            )
            // Один staggered-грид на всё: папки в первом ряду, потом заметки по высоте.
            // Полноширинные элементы — со спаном FullLine.
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                state = gridState,
                // Нижний отступ — под таб-бар и системную навигацию, чтобы последний ряд было видно.
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = tabBarHeight + bottomInset),
                verticalItemSpacing = 8.dp,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item(key = "top", span = StaggeredGridItemSpan.FullLine) { topSlot() }
                item(key = "folders", span = StaggeredGridItemSpan.FullLine) {
                    // «Папки» — заголовок, тап открывает экран всех папок.
                    Column {
                        // clip comes before clickable so the press ripple gets rounded corners.
                        // The trailing end padding sits inside the clickable area, leaving a
                        // little room after the chevron.
                        Row(
                            Modifier.padding(top = 12.dp, bottom = 7.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable(onClick = onAllFolders).padding(end = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text("Папки", color = Ds.colors.labelPrimary, style = Ds.type.title3)
                            // Шеврон рядом с текстом — подсказка, что заголовок нажимается.
                            DsIcon(R.drawable.ic_m_chevron_right, size = 19.dp, tint = Ds.colors.placeholder)
                        }
                        // Полоса папок — во всю ширину экрана: bleed выводит её за контент-паддинг грида,
                        // а отступы в 16dp задаёт сам LazyRow.
                        LazyRow(
                            modifier = Modifier.bleed(16.dp),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Tiles are keyed by folder name, so names must be unique within the
                            // list. A duplicate key in a lazy list makes Compose throw.
                            items(folders, key = { it.name }) { f ->
                                var bounds by remember { mutableStateOf(Rect.Zero) }
                                // Число заметок в папке.
                                val count = notes.count { it.folder == f.name }
                                // bounds is refreshed in root coordinates on every layout pass, so
                                // the Menu overlay created on long click gets the tile's current
                                // position. count scans all notes once per folder, so each
                                // composition does folders × notes checks.
                                FolderTile(
                                    f.name, f.color, count,
                                    frontTitle = frontTitleOf(f.name, notes),
                                    onClick = { onOpenFolder(f.name) },
                                    onLongClick = { folderUi.overlay = FolderOverlay.Menu(f.name, bounds, compact = true) },
                                    // Пока открыто меню этой папки, сама плитка скрыта.
                                    modifier = Modifier.onGloballyPositioned { bounds = it.boundsInRoot() }
                                        .alpha(if ((folderUi.overlay as? FolderOverlay.Menu)?.name == f.name) 0f else 1f),
                                    compact = true,
                                )
                            }
                            // «+» — последней плиткой в ряду.
                            item(key = "new") { NewFolderTile({ folderUi.overlay = FolderOverlay.New }, compact = true) }
                        }
                    }
                }
                // With no notes, the board header is dropped as well, and only the full-width
                // placeholder follows the folder strip.
                if (notes.isEmpty()) {
                    item(key = "empty", span = StaggeredGridItemSpan.FullLine) { EmptyInbox() }
                } else {
                    item(key = "allhdr", span = StaggeredGridItemSpan.FullLine) { BoardHeaderRow("Все заметки") }
                    // Заметки разной высоты, собраны доской.
                    noteBoard(boardNotes, actions)
                }
            }
        }
    }
}

/**
 * Выталкивает содержимое на [amount] в каждую сторону: ребёнок измеряется шире на 2×amount
 * и рисуется со сдвигом на −amount, так что края уходят за рамку родителя.
 */
private fun Modifier.bleed(amount: Dp): Modifier = layout { measurable, constraints ->
    val bleedPx = (amount * 2).roundToPx()
    // minWidth and maxWidth are both set to the widened value, so the child is forced to exactly
    // maxWidth plus the extra. For example, a 328px max with 16dp at density 2 gives bleedPx 64,
    // so the child is measured at exactly 392px.
    val wide = constraints.copy(minWidth = constraints.maxWidth + bleedPx, maxWidth = constraints.maxWidth + bleedPx)
    val placeable = measurable.measure(wide)
    // The reported width stays at the parent's maxWidth so the grid cell is not widened. The
    // −bleedPx/2 offset (−32px in the example) pushes the extra equally past both edges.
    layout(constraints.maxWidth, placeable.height) { placeable.place(-bleedPx / 2, 0) }
}

/** Пустая доска: заглушка «Заметок пока нет» во всю ширину грида. */
@Composable
internal fun LazyStaggeredGridItemScope.EmptyInbox() = HomeScreenLambdas.emptyStateItem(this)

/** Заголовок раздела доски — как «Папки», но без шеврона. */
@Composable
internal fun BoardHeaderRow(title: String) {
    // The paddings match the folders header row, so both section titles sit on the same vertical
    // rhythm.
    Text(
        title, color = Ds.colors.labelPrimary, style = Ds.type.title3,
        modifier = Modifier.padding(top = 12.dp, bottom = 7.dp),
    )
}
