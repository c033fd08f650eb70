/*
 * Draws whichever folder menu, sheet or dialog the shared FolderUi slot holds, and turns the
 * user's choices into NotesStore calls. FolderOverlays switches on folderUi.overlay. Most branches
 * build a bottom Sheet (a form or a list) or a DsDialog, and the Menu branch draws a floating menu
 * over the folder tile. Moving between overlays is just assigning another FolderOverlay to the
 * same slot, so one replaces the other. Confirm handlers change the store first, then call close()
 * to clear the slot; renames and deletes are also reported to the host. When a branch's folder is
 * gone from NotesStore, it clears the slot from a SideEffect and draws nothing.
 */
package ru.tordevik.app.ui.folders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteOrganizer
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.DsSwitch
import ru.tordevik.app.ui.design.FolderStack
import ru.tordevik.app.ui.design.MenuDivider
import ru.tordevik.app.ui.design.MenuItem
import ru.tordevik.app.ui.design.PrimaryButton
import ru.tordevik.app.ui.design.RowDivider
import ru.tordevik.app.ui.design.TextButtonDs
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.design.notesCount
import ru.tordevik.app.ui.design.plainClickable
import ru.tordevik.app.ui.theme.Ds

// «Хват» — короткая чёрточка над верхним краем каждого листа.
val sheetHandle = @Composable {
    // Drawn by Sheet above its content; the 10dp top and 8dp bottom padding keep it away from the
    // sheet edge and the title.
    Box(
        Modifier.padding(top = 10.dp, bottom = 8.dp)
            .size(width = 32.dp, height = 4.dp)
            .background(Ds.colors.keyline, RoundedCornerShape(2.dp)))
}

/**
 * Листы и меню папок поверх экрана — по состоянию [folderUi] (открыт один за раз).
 * [notes] — все заметки; [onOpenFolder] открывает папку, [onOpenNote] — заметку (папка, id).
 * [onRenamed]/[onDeleted] сообщают хосту, чтобы он поправил экраны папки в стеке.
 */
@Composable
fun FolderOverlays(
    folderUi: FolderUi,
    notes: List<Note>,
    onOpenFolder: (String) -> Unit,
    onOpenNote: (String, Long) -> Unit,
    onRenamed: (String, String) -> Unit = { _, _ -> },
    onDeleted: (String) -> Unit = {},
) {
    // A bound method reference, so one value serves as onDismiss, as the SideEffect body and as
    // the post-confirm step in every branch.
    val close = folderUi::close
    // overlay is backed by mutableStateOf, so any assignment to the slot recomposes this when and
    // swaps what is shown.
    when (val overlay = folderUi.overlay) {
        // Nothing is drawn and no BackHandler is registered, so system back goes to the screen
        // underneath.
        null -> {}
        is FolderOverlay.Menu -> FolderMenu(overlay, notes, folderUi, onOpenFolder)
        is FolderOverlay.Settings -> {
            // Папку уже удалили (например, синхронизацией) — листу нечего показывать.
            val folder = NotesStore.folder(overlay.name) ?: return SideEffect(close)
            // The initial Triple is rebuilt from the stored folder on every composition.
            // FolderForm keys its field state on it, so an equal Triple keeps the user's edits,
            // but a store change to the name, color or autoSort resets them.
            FolderForm(
                title = if (overlay.rename) "Переименовать папку" else "Настройки папки",
                initial = Triple(folder.name, folder.color, folder.autoSort),
                confirmText = "Сохранить", focusName = overlay.rename, onDismiss = close,
                onConfirm = { name, color, auto ->
                    val ok = NotesStore.updateFolder(overlay.name, name, color, auto)
                    if (ok) {
                        // onConfirm's result is returned to FolderForm: false leaves the form open
                        // with its error text, true has already cleared the slot here.
                        close()
                        // The comparison uses the trimmed input. Saving "Work " for a folder named
                        // "Work" reports no rename; saving "Home" reports ("Work", "Home").
                        if (name.trim() != overlay.name) onRenamed(overlay.name, name.trim())
                    }
                    ok
                },
            ) {
                // These rows replace the slot. Delete carries fromSettings = true, so cancelling
                // the dialog reopens these settings (without rename) instead of closing.
                MenuItem(R.drawable.ic_m_auto_awesome, "Подобрать заметки", { folderUi.overlay = FolderOverlay.Candidates(overlay.name) })
                MenuItem(R.drawable.ic_m_delete, "Удалить папку", { folderUi.overlay = FolderOverlay.Delete(overlay.name, fromSettings = true) }, destructive = true)
            }
        }
        is FolderOverlay.Delete -> {
            // Отмена из настроек возвращает к ним, иначе просто закрывает.
            val back = { folderUi.overlay = if (overlay.fromSettings) FolderOverlay.Settings(overlay.name) else null }
            // Confirm deletes the folder, clears the slot, then notifies the host. Dismiss runs
            // back, which depends on where the dialog was opened from.
            DsDialog(
                title = "Удалить папку «${overlay.name}»?",
                message = "Заметки не удалятся — они останутся без папки.",
                confirmText = "Удалить",
                onConfirm = {
                    NotesStore.deleteFolder(overlay.name)
                    close()
                    onDeleted(overlay.name)
                },
                onDismiss = back,
                destructive = true,
            )
        }
        // The Triple is remembered so nextFolderColor is read once. FolderForm keys its fields on
        // this value, and a different Triple on a later recomposition would wipe what the user
        // typed.
        FolderOverlay.New -> FolderForm(
            title = "Новая папка",
            initial = remember { Triple("", NotesStore.nextFolderColor(), true) },
            confirmText = "Создать", focusName = true, onDismiss = close,
            onConfirm = { name, color, auto ->
                val folder = NotesStore.createFolder(name, color, auto)
                // Новая папка сразу предлагает подходящие заметки, если такие есть.
                if (folder != null) {
                    // After a successful create the slot moves straight to Candidates when
                    // NoteOrganizer finds matches among notes, otherwise it clears. A null folder
                    // leaves the slot alone and returns false, so the form stays open with its
                    // error.
                    folderUi.overlay = if (NoteOrganizer.folderCandidates(folder, notes).isNotEmpty()) {
                        FolderOverlay.Candidates(folder.name)
                    } else null
                }
                folder != null
            },
        )
        is FolderOverlay.MoveNotes -> MoveSheet(overlay.ids, notes, close)
        is FolderOverlay.Candidates -> CandidatesSheet(overlay.name, notes, close, onOpenNote)
    }
}

/** Лист снизу: скрим (тап — закрыть), «хват» и содержимое. */
@Composable
private fun Sheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Registered only while the sheet is composed, so system back dismisses it the same way a tap
    // on the scrim does.
    BackHandler(onBack = onDismiss)
    // A full-screen scrim that catches taps outside the sheet, with the sheet pinned to the bottom
    // edge.
    Box(
        Modifier.fillMaxSize().background(Ds.colors.scrim).plainClickable(onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Clip and background come before the bar and IME padding, so the surface extends under
        // the navigation bar and keyboard while the content is lifted above them. The empty click
        // after the background keeps taps on the sheet from reaching the scrim.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
                .background(Ds.colors.surface)
                .plainClickable(onClick = {})   // тапы по листу не закрывают его
                .navigationBarsPadding()
                .imePadding()
                .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Handle first, so every sheet shares the same top before its content.
            sheetHandle()
            content()
        }
    }
}

@Composable
private fun SheetTitle(text: String) {
    Text(
        text, color = Ds.colors.title, style = Ds.type.headline,
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 12.dp),
    )
}

/** Меню папки поверх её плитки: плитка остаётся на месте, меню — под ней. */
@Composable
private fun FolderMenu(menu: FolderOverlay.Menu, notes: List<Note>, folderUi: FolderUi, onOpenFolder: (String) -> Unit) {
    // If the folder was deleted while the menu was open, the slot is cleared after composition and
    // nothing is drawn.
    val folder = NotesStore.folder(menu.name) ?: return SideEffect(folderUi::close)
    BackHandler(onBack = folderUi::close)
    val density = LocalDensity.current
    // BoxWithConstraints supplies maxWidth for clamping. The tile's root-coordinate bounds are
    // used directly as offsets inside this full-screen box.
    BoxWithConstraints(Modifier.fillMaxSize().background(Ds.colors.scrim).plainClickable(onClick = folderUi::close)) {
        val menuWidth = 220.dp
        // The 220dp menu is kept on screen by clamping its left edge. With maxWidth 360dp and a
        // tile at 280dp, x = 140dp. If the screen is narrower than 220dp, the upper bound becomes
        // 0.
        val x = with(density) { menu.bounds.left.toDp() }.coerceIn(0.dp, (maxWidth - menuWidth).coerceAtLeast(0.dp))
        val y = with(density) { menu.bounds.top.toDp() }
        Column(Modifier.offset(x = x, y = y)) {
            // This counter-offset (tile left minus x, 280 − 140 = 140dp in the example) puts the
            // stack copy back exactly over the real tile, even when the column was shifted.
            // AllFoldersScreen hides that tile while its menu is open.
            Box(Modifier.offset(x = with(density) { menu.bounds.left.toDp() } - x)) {
                // The count and front title are computed the same way as on the tile, so the copy
                // matches it.
                FolderStack(folder.color, notes.count { it.folder == menu.name }, frontTitleOf(menu.name, notes), compact = menu.compact)
            }
            Column(
                Modifier
                    .padding(top = 8.dp)
                    .width(menuWidth)
                    .figmaShadow(RoundedCornerShape(14.dp), 8.dp, 24.dp, Color(0x29000000))
                    .clip(RoundedCornerShape(14.dp))
                    .background(Ds.colors.surface)
                    .padding(vertical = 4.dp),
            ) {
                // The slot is cleared before navigating, so the menu does not stay over the opened
                // folder.
                MenuItem(R.drawable.ic_m_folder, "Открыть", { folderUi.close(); onOpenFolder(menu.name) })
                // Both rows open Settings. rename = true only changes the title and focuses the
                // name field.
                MenuItem(R.drawable.ic_m_edit, "Переименовать", { folderUi.overlay = FolderOverlay.Settings(menu.name, rename = true) })
                MenuItem(R.drawable.ic_m_settings, "Настройки", { folderUi.overlay = FolderOverlay.Settings(menu.name) })
                MenuDivider()
                // Opened from the menu, fromSettings is false, so cancelling the dialog closes
                // everything.
                MenuItem(R.drawable.ic_m_delete, "Удалить", { folderUi.overlay = FolderOverlay.Delete(menu.name) }, destructive = true)
            }
        }
    }
}

/**
 * Форма папки (новая / настройки): имя, цвет, автосортировка. [onConfirm] возвращает false,
 * если имя пустое или занято — тогда форма остаётся открытой с подсказкой.
 */
@Composable
private fun FolderForm(
    title: String,
    initial: Triple<String, FolderColor, Boolean>,
    confirmText: String,
    focusName: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, FolderColor, Boolean) -> Boolean,
    extra: @Composable ColumnScope.() -> Unit = {},
) {
    // name, color and auto reset whenever a non-equal initial arrives. failed is not keyed and
    // survives that.
    var name by remember(initial) { mutableStateOf(initial.first) }
    var color by remember(initial) { mutableStateOf(initial.second) }
    var auto by remember(initial) { mutableStateOf(initial.third) }
    // Set from the confirm result, cleared by any edit to the name.
    var failed by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    // Runs once on first composition. runCatching swallows the exception requestFocus throws if
    // the requester is not attached yet.
    if (focusName) LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Sheet(onDismiss) {
        SheetTitle(title)
        Box(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clip(RoundedCornerShape(12.dp))
                .background(Ds.colors.field).padding(horizontal = 14.dp, vertical = 13.dp),
        ) {
            // The placeholder is drawn under the text field in the same Box and disappears once
            // any character is typed.
            if (name.isEmpty()) Text("Название", color = Ds.colors.placeholder, style = Ds.type.body)
            BasicTextField(
                value = name, onValueChange = { name = it; failed = false },
                singleLine = true,
                textStyle = Ds.type.body.copy(color = Ds.colors.title),
                cursorBrush = SolidColor(Ds.colors.accent),
                modifier = Modifier.fillMaxWidth().focusRequester(focus).semantics { contentDescription = "Название папки" },
            )
        }
        if (failed) {
            // The message is chosen by the current name: blank input such as "  " asks for a name,
            // and any other failure is shown as a duplicate.
            Text(
                if (name.isBlank()) "Введи название" else "Папка с таким названием уже есть",
                color = Ds.colors.destructive, style = Ds.type.footnote,
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            )
        }
        // Пять цветов папки — кружки образцов, выбранный обведён.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            // One swatch per FolderColor entry. The border is applied before the 4dp padding, so
            // the selected ring sits 4dp outside the colored circle. Semantics expose the set as
            // radio buttons with the current one selected.
            FolderColor.entries.forEach { c ->
                Box(
                    Modifier
                        .size(36.dp)
                        .then(if (c == color) Modifier.border(2.dp, Ds.colors.title, CircleShape) else Modifier)
                        .padding(4.dp)
                        .clip(CircleShape)
                        .background(Color(c.swatch))
                        .clickable(role = Role.RadioButton) { color = c }
                        .semantics { contentDescription = c.label; selected = c == color },
                )
            }
        }
        // The whole row toggles auto, and the switch sets it directly, so both stay in step.
        Row(
            Modifier.fillMaxWidth().clickable(role = Role.Switch) { auto = !auto }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Автосортировка", color = Ds.colors.labelPrimary, style = Ds.type.body)
                Text("Новые заметки по теме сами попадут сюда", color = Ds.colors.labelSecondary, style = Ds.type.footnote)
            }
            DsSwitch(checked = auto, onCheckedChange = { auto = it })
        }
        // Only Settings fills this, placing its extra rows between the switch and the button.
        extra()
        // A false result from onConfirm sets failed and shows the error; true clears it.
        PrimaryButton(confirmText, { failed = !onConfirm(name, color, auto) }, Modifier.padding(top = 12.dp))
    }
}

/** «Переместить в папку»: список папок и «Без папки». */
@Composable
private fun MoveSheet(ids: List<Long>, notes: List<Note>, close: () -> Unit) {
    // This is the single folder shared by the selected notes. singleOrNull gives null both when
    // folders differ and when every note has no folder. For example, notes in "A" and "A" give
    // "A", while "A" and "B" give null.
    val current = notes.filter { it.id in ids }.map { it.folder }.distinct().singleOrNull()
    Sheet(close) {
        // One id gets the singular title; otherwise notesCount formats the count.
        SheetTitle(if (ids.size == 1) "Переместить заметку" else "Переместить ${notesCount(ids.size)}")
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // Folders appear in creation order, keyed by name. A tap moves every id into that
            // folder and clears the slot.
            items(NotesStore.folderList.sortedBy { it.createdAt }, key = { it.name }) { f ->
                TargetRow(Color(f.color.swatch), f.name, f.name == current) { NotesStore.moveToFolder(ids, f.name); close() }
                RowDivider()
            }
            // The no-folder row always comes last and moves the ids to a null folder. Its check
            // depends only on current being null and ids being non-empty.
            item(key = "inbox") {
                TargetRow(Ds.colors.keyline, "Без папки", current == null && ids.isNotEmpty()) { NotesStore.moveToFolder(ids, null); close() }
            }
        }
    }
}

@Composable
private fun TargetRow(dot: Color, title: String, checked: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(dot))
        Text(title, Modifier.weight(1f), color = Ds.colors.labelPrimary, style = Ds.type.body)
        // The check mark appears only on the row passed checked = true.
        if (checked) DsIcon(R.drawable.ic_m_check, size = 20.dp, tint = Ds.colors.accent)
    }
}

/** Заметки, подходящие папке [name]: сильные кандидаты отмечены сразу; «Перенести» переносит отмеченные. */
@Composable
private fun CandidatesSheet(name: String, notes: List<Note>, close: () -> Unit, onOpenNote: (String, Long) -> Unit) {
    // Clears the slot if the folder no longer exists.
    val folder = NotesStore.folder(name) ?: return SideEffect(close)
    // Keyed on name only, so the list stays fixed while the sheet is open even if notes change. It
    // is recomputed only for a different folder.
    val candidates = remember(name) { NoteOrganizer.folderCandidates(folder, notes) }
    // Each candidate is a (note, Boolean) pair; pairs whose flag is true start out picked.
    var picked by remember(name) { mutableStateOf(candidates.filter { it.second }.map { it.first.id }.toSet()) }
    Sheet(close) {
        SheetTitle("Заметки для «$name»")
        // With no candidates, only this text and the "Не сейчас" button are shown.
        if (candidates.isEmpty()) {
            Text(
                "Подходящих заметок не нашлось.", color = Ds.colors.labelSecondary, style = Ds.type.subheadline,
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
            )
        }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
            // Tapping a row toggles that note's id in the picked set.
            items(candidates, key = { it.first.id }) { (note, _) ->
                val on = note.id in picked
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(role = Role.Checkbox) { picked = if (on) picked - note.id else picked + note.id }
                        .padding(vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A filled accent circle with a check marks a picked note; an outlined circle
                    // marks an unpicked one.
                    Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .then(if (on) Modifier.background(Ds.colors.accent) else Modifier.border(1.5.dp, Ds.colors.keyline, CircleShape)),
                        contentAlignment = Alignment.Center,
                    ) { if (on) DsIcon(R.drawable.ic_m_check, size = 16.dp, tint = Color.White) }
                    Text(note.title.ifBlank { "Без названия" }, Modifier.weight(1f), color = Ds.colors.labelPrimary, style = Ds.type.body, maxLines = 1)
                    // Открыть заметку, чтобы решить, подходит ли она.
                    Box(Modifier.size(36.dp).clip(CircleShape).clickable { close(); onOpenNote(name, note.id) }, contentAlignment = Alignment.Center) {
                        DsIcon(R.drawable.ic_m_north_east, size = 18.dp, tint = Ds.colors.muted, contentDescription = "Открыть заметку")
                    }
                }
            }
        }
        // The button shows the picked count and stays disabled at zero. It moves only the picked
        // ids into this folder, then closes.
        if (candidates.isNotEmpty()) {
            PrimaryButton(
                "Перенести (${picked.size})",
                { NotesStore.moveToFolder(picked, name); close() },
                Modifier.padding(top = 12.dp), enabled = picked.isNotEmpty(),
            )
        }
        // Closes without moving anything.
        TextButtonDs("Не сейчас", close, color = Ds.colors.muted)
    }
}
