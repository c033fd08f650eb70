/*
 * Builds the two folder screens: one folder's notes as a two-column staggered board, and all
 * folders as a three-column tile grid. A note belongs to a folder when its folder field equals the
 * folder's name exactly. Neither screen draws overlays itself; each opens one by assigning
 * folderUi.overlay, and FolderOverlays draws it. frontTitleOf is shared with the overlay menu, so
 * the stack drawn over a pressed tile shows the same front title.
 */
package ru.tordevik.app.ui.folders

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import ru.tordevik.app.R
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.AccentFab
import ru.tordevik.app.ui.design.BarPill
import ru.tordevik.app.ui.design.EmptyState
import ru.tordevik.app.ui.design.FloatingBottom
import ru.tordevik.app.ui.design.FolderTile
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.NewFolderTile
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.backdropSource
import ru.tordevik.app.ui.design.previewOf
import ru.tordevik.app.ui.design.LocalBackdrop
import ru.tordevik.app.ui.design.PillHint
import ru.tordevik.app.ui.design.rememberBackdrop
import ru.tordevik.app.ui.home.NoteActions
import ru.tordevik.app.ui.home.boardOrder
import ru.tordevik.app.ui.home.noteBoard
import ru.tordevik.app.ui.home.SearchOverlay
import ru.tordevik.app.ui.nav.tabBarHeight
import ru.tordevik.app.ui.theme.Ds

// Подсказка поиска внутри плашки панели.
internal val searchPillHint: @Composable RowScope.() -> Unit = {
    PillHint(this, R.drawable.ic_m_search, "Найти или спросить")
}

/** Подпись переднего листа стопки папки: первая заметка папки в порядке доски, пустая — "". */
fun frontTitleOf(folder: String, notes: List<Note>): String =
    boardOrder(notes.filter { it.folder == folder }).firstOrNull()
        ?.let { n -> n.title.ifBlank { previewOf(n) } }.orEmpty()

/**
 * The folder's name is the top bar title. The settings button opens Settings, and the dock opens a
 * search limited to this folder's notes.
 */
@Composable
fun FolderScreen(
    name: String,
    notes: List<Note>,
    folderUi: FolderUi,
    actions: NoteActions,
    onBack: () -> Unit,
    onNewNote: () -> Unit,
    onHoldNew: () -> Unit,
    onAsk: (String) -> Unit,
) {
    // The grid state drives the TopBar's scrolled look through canScrollBackward.
    val state = rememberLazyStaggeredGridState()
    var searchOpen by remember { mutableStateOf(false) }
    // The list is filtered on each composition. List equality is structural, so boardOrder reruns
    // only when this folder's notes actually change.
    val list = notes.filter { it.folder == name }
    val ordered = remember(list) { boardOrder(list) }
    // The bottom padding reserves tabBarHeight plus the navigation bar inset at the end of the
    // grid.
    val navBarPad = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Общий источник бэкдропа для дока и оверлея поиска.
    val backdrop = rememberBackdrop()
    Box(Modifier.fillMaxSize().background(Ds.colors.background)) {
        Column(
            Modifier
                .fillMaxSize()
                // Источник бэкдропа — весь слой вместе с хедером и гридом.
                .backdropSource(backdrop)
                .background(Ds.colors.background),
        ) {
            TopBar(
                title = name,
                onBack = onBack,
                scrolled = state.canScrollBackward,
            ) {
                // Opens plain Settings, not rename, so the name field is not focused.
                IconButton48(
                    R.drawable.ic_m_more_vert,
                    "Настройки папки",
                    onClick = { folderUi.overlay = FolderOverlay.Settings(name) },
                )
            }
            // An empty folder replaces the grid with a placeholder under the TopBar.
            if (list.isEmpty()) {
                // Пустая папка — заглушка под TopBar.
                Box(Modifier.fillMaxWidth().padding(top = 160.dp), contentAlignment = Alignment.Center) {
                    EmptyState(
                        title = "В папке пока пусто",
                        message = "Нажми «+», чтобы написать, или удерживай, чтобы надиктовать.",
                    )
                }
            } else LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                state = state,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    end = 16.dp,
                    top = 8.dp,
                    bottom = tabBarHeight + navBarPad,
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalItemSpacing = 8.dp,
            ) { noteBoard(ordered, actions) }
        }
        // Плавающий док: поиск + FAB.
        FloatingBottom(backdrop) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Opening search only flips local state; the overlay below reacts to it.
                BarPill(
                    Modifier.weight(1f),
                    onClick = { searchOpen = true },
                    content = searchPillHint,
                )
                // A tap starts a new note and a long press calls onHoldNew.
                AccentFab(
                    R.drawable.ic_m_add, "Новая заметка",
                    onClick = onNewNote, onLongClick = onHoldNew,
                )
            }
        }
        // Поиск по заметкам этой папки, с тем же бэкдропом, что и у дока.
        AnimatedVisibility(searchOpen, enter = fadeIn(), exit = fadeOut()) {
            // Search receives only this folder's notes. Each callback closes search first, so it
            // does not stay open over the opened note or the answer.
            CompositionLocalProvider(LocalBackdrop provides backdrop) {
                SearchOverlay(
                    notes = list,
                    onClose = { searchOpen = false },
                    onOpenNote = { note ->
                        searchOpen = false
                        actions.open(note)
                    },
                    onAsk = { q ->
                        searchOpen = false
                        onAsk(q)
                    },
                )
            }
        }
    }
}

/**
 * Tiles appear in creation order, followed by a tile that creates a new folder. A long press opens
 * the overlay menu anchored to the pressed tile's on-screen bounds.
 */
@Composable
fun AllFoldersScreen(
    notes: List<Note>,
    folderUi: FolderUi,
    onBack: () -> Unit,
    onOpenFolder: (String) -> Unit,
) {
    val gridState = rememberLazyGridState()
    // Sorted by createdAt, the same order MoveSheet uses.
    val folders = NotesStore.folderList.sortedBy { it.createdAt }
    Column(Modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar(
            title = "Папки",
            onBack = onBack,
            scrolled = gridState.canScrollBackward,
        )
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            state = gridState,
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Each tile keeps its latest root bounds, updated on every layout, so a long press
            // anchors the menu where the tile is now. Before the first layout the bounds are
            // Rect.Zero.
            items(folders, key = { it.name }) { f ->
                var bounds by remember { mutableStateOf(Rect.Zero) }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    // While the menu for this tile is open, the tile is drawn with alpha 0, and
                    // FolderMenu draws a copy in its place.
                    FolderTile(
                        name = f.name,
                        color = f.color,
                        count = notes.count { it.folder == f.name },
                        frontTitle = frontTitleOf(f.name, notes),
                        onClick = { onOpenFolder(f.name) },
                        onLongClick = { folderUi.overlay = FolderOverlay.Menu(f.name, bounds) },
                        // Плитку, для которой открыто меню, скрываем.
                        modifier = Modifier
                            .onGloballyPositioned { bounds = it.boundsInRoot() }
                            .alpha(if ((folderUi.overlay as? FolderOverlay.Menu)?.name == f.name) 0f else 1f),
                    )
                }
            }
            // Keyed "new" so it stays distinct from the folder items, which are keyed by name.
            item(key = "new") {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    NewFolderTile(onClick = { folderUi.overlay = FolderOverlay.New })
                }
            }
        }
    }
}
