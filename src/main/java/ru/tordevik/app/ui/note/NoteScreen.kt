/*
 * Builds the note screen: an existing note is loaded from NotesStore once, while a new one lives
 * only in the editor until it has content or an id is needed. Text and voice fragments flow from
 * RichEditorState and FragmentController into the store through persist, which runs 800 ms after
 * the last edit, before every action that hands the note elsewhere (ask, share, delete, record)
 * and when the screen is left, via persistNow. Once a note exists, noteId holds its id and every
 * later store lookup goes through it. The recorder's target decides whether recording is drawn
 * inside this note. The helpers below draw the menu, due card, image and viewer, and build date
 * and reminder labels.
 */
package ru.tordevik.app.ui.note

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuToolbarProvider
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.FolderColor
import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.RichText
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.reminder.ReminderPlan
import ru.tordevik.app.reminder.ReminderScheduler
import ru.tordevik.app.sync.EditSessions
import ru.tordevik.app.sync.SyncEngine
import ru.tordevik.app.ui.VoicePlayerRow
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.MenuDivider
import ru.tordevik.app.ui.design.MenuItem
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.loadThumbnail
import ru.tordevik.app.ui.design.noteMeta
import ru.tordevik.app.ui.design.plainClickable
import ru.tordevik.app.ui.rememberVoiceNotePlayer
import ru.tordevik.app.ui.theme.Ds
import ru.tordevik.app.ui.voice.RecordTarget
import ru.tordevik.app.ui.voice.RecordingBar
import ru.tordevik.app.ui.voice.VoiceRecorder

/** Варианты типа заметки в меню «Тип заметки». */
private val TYPE_OPTIONS = listOf(
    TypeOption(NoteCategory.THOUGHT, "Мысль", "Просто запись, без срока", FolderColor.YELLOW),
    TypeOption(NoteCategory.TASK, "Задача", "Появится в «Делах»", FolderColor.BLUE),
    TypeOption(NoteCategory.EVENT, "Событие", "С датой и временем", FolderColor.PINK),
)

/**
 * Russian month names for noteDateLabel, for example «5 марта».
 */
private val ru: Locale = Locale.forLanguageTag("ru")

/**
 * Экран заметки: открытая заметка [id] или новая (в папке [folder], с типом и сроком из
 * [preset]). Текст правится в [RichEditor]; снизу — панель форматирования с микрофоном,
 * во время записи — [RecordingBar]. Новая заметка попадает в хранилище с первым содержимым;
 * уход с экрана сохраняет её ([NoteLeaveEffect]), пустой черновик удаляется.
 */
@Composable
fun NoteScreen(
    id: Long?,
    folder: String?,
    preset: NotePreset?,
    recorder: VoiceRecorder,
    onClose: () -> Unit,
    onRecord: (RecordTarget, Boolean) -> Unit,
    onStopRecording: () -> Unit,
    onCancelRecording: () -> Unit,
    onAsk: (Long, String?) -> Unit,
    onSaved: (Long) -> Unit,
    onDelete: (Note) -> Unit,
    onShare: (Note) -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val snacks = LocalSnacks.current
    val scope = rememberCoroutineScope()
    // Read once and kept across recompositions. It is null when id is null or the store has no
    // such note, and a note opened this way is then treated as new.
    val initial = remember { id?.let(NotesStore::get) }
    val createdHere = initial == null
    // Starts as the opened note's id and is filled in by persist or ensureId when a new note is
    // first stored. The draft has no id before that.
    val noteId = remember { mutableStateOf(initial?.id) }
    // A new note starts from an empty RichText with one LineMeta, so the editor always has a first
    // line to type into.
    val editor = remember {
        initial?.let { RichEditorState(it.body) } ?: RichEditorState(RichText("", listOf(LineMeta()), emptyList()))
    }
    val fragments = remember { FragmentController(editor, initial, scope, snacks) }
    // The version at opening. The autosave effect compares against it so that merely opening a
    // note does not save it.
    val openVersion = remember { editor.version }
    val player = rememberVoiceNotePlayer()
    val menu = remember { SelectionMenuState() }
    val focus = remember { FocusRequester() }
    val host = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // После «Удалить» заметка больше не сохраняется: её забрал экран-хозяин.
    val deleted = remember { mutableStateOf(false) }
    // Re-read from the store on every recomposition, so the meta line, cards and menu always show
    // stored data. It stays null while the draft is unsaved.
    val note = noteId.value?.let(NotesStore::get)

    // Новая заметка с типом и сроком из preset; напоминание ставится сразу, как в NotesStore.create.
    fun addNew(body: String): Note = NotesStore.add(
        Note(
            id = NotesStore.newId(),
            title = "",
            body = body,
            createdAt = System.currentTimeMillis(),
            folder = folder,
            category = preset?.category,
            categorySource = preset?.let { "user" },
            dueAt = preset?.dueAt,
        ),
    ).also { ReminderScheduler.sync(context.applicationContext, it) }

    // Текст уходит в хранилище; новая заметка создаётся с первым содержимым.
    fun persist() {
        // After «Удалить» the note belongs to onDelete. Returning here keeps autosave and the
        // leave effect from writing it back.
        if (deleted.value) return
        // Runs before the body is read, so the body and the fragment merge below use the
        // controller's latest edits.
        fragments.syncEdits()
        val body = editor.body()
        // Fetched again instead of using note, because persist is also called from effects and
        // callbacks after later recompositions.
        val current = noteId.value?.let(NotesStore::get)
        if (current == null) {
            // A blank draft with no local fragments is never stored. Opening a new note and
            // leaving right away creates nothing.
            if (editor.isEmpty() && fragments.local.isEmpty()) return
            val created = addNew(body)
            noteId.value = created.id
            EditSessions.edited(created.uuid)
        } else if (body != current.body || fragments.merge(current.fragments) != current.fragments) {
            // The merge is redone inside the update against it.fragments, so the written fragments
            // combine with the store's latest copy rather than the copy read above.
            NotesStore.update(current.id) { it.copy(body = body, fragments = fragments.merge(it.fragments)) }
            EditSessions.edited(current.uuid)
        }
    }

    // Id заметки, при необходимости — только что созданной пустой (под картинку).
    fun ensureId(): Long {
        // Saving first means a draft with text is created with that text. Only a still-empty draft
        // reaches addNew(""), for example when an image is picked on a blank screen.
        persist()
        noteId.value?.let { return it }
        val created = addNew("")
        noteId.value = created.id
        return created.id
    }

    fun record(hold: Boolean) {
        persist()
        // A stored note is recorded into as Existing(id). A still-empty draft passes
        // NewNote(folder) instead.
        onRecord(noteId.value?.let { RecordTarget.Existing(it) } ?: RecordTarget.NewNote(folder), hold)
    }

    // persist is a local function recreated on each composition, while the DisposableEffect below
    // runs once. This holder gives it the latest version when the screen goes away.
    val persistNow = rememberUpdatedState(::persist)
    // Both effects are keyed on Unit, so they are set up once per visit and disposed when the
    // screen leaves composition.
    DisposableEffect(Unit) { TrackEditOnDispose(initial) }
    DisposableEffect(Unit) {
        NoteLeaveEffect(fragments, player, createdHere, persistNow, noteId, context.applicationContext)
    }

    // Сохранение через паузу после правки.
    LaunchedEffect(editor.version) {
        // Each change of editor.version restarts this effect and cancels the pending delay. Typing
        // three characters 200 ms apart therefore saves once, 800 ms after the last one.
        if (editor.version == openVersion) return@LaunchedEffect
        delay(800)
        persist()
    }
    // Страница с микрофоном: готовые фрагменты ставит в текст контроллер, а не хранилище.
    LaunchedEffect(noteId.value) {
        // Re-keyed on noteId, so attaching happens again when a draft turns into a stored note.
        noteId.value?.let { VoiceFragments.attach(it) { fragments.recordingLine() } }
    }
    // Each new Note object from the store is passed to the controller.
    LaunchedEffect(note) { fragments.sync(note) }
    // True only while the recorder is active and aimed at Existing with this note's id. The !! is
    // reached only after the null check, and a NewNote target never matches.
    val recordingHere = recorder.active && noteId.value != null && recorder.target == RecordTarget.Existing(noteId.value!!)
    // When recording here ends, the controller is synced with a fresh store read before
    // recordingGone, not with the note from this composition.
    LaunchedEffect(recordingHere) {
        if (recordingHere) {
            fragments.startRecording()
        } else {
            fragments.sync(noteId.value?.let(NotesStore::get))
            fragments.recordingGone()
        }
    }
    // Drains the queue from the front. Each URL gets its own child coroutine, so several titles
    // are fetched side by side.
    LaunchedEffect(editor.pendingLinks.size) {
        while (editor.pendingLinks.isNotEmpty()) {
            val url = editor.pendingLinks.removeAt(0)
            launch { fetchLinkTitle(url, editor) }
        }
    }
    // Runs on every change of suggestionFor, including a change to null.
    LaunchedEffect(fragments.suggestionFor) { fragments.ignoredSuggestion() }
    // The keyboard opens by itself only for a note created here without a preset.
    LaunchedEffect(Unit) { if (createdHere && preset == null) requestFocusLater(focus) }
    // While a fragment is selected, Back closes its panel instead of leaving the screen.
    BackHandler(enabled = fragments.selected != null) { fragments.closePanel() }

    // uri is null when the picker is cancelled, and then nothing happens. ensureId runs before the
    // coroutine starts, so the image is attached to an existing note.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val target = ensureId()
            scope.launch { pickImageAttach(target, snacks, context, uri) }
        }
    }
    var viewer by remember { mutableStateOf(false) }
    var moreMenu by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()

    Box(modifier.fillMaxSize().background(Ds.colors.background)) {
        Column(Modifier.fillMaxSize().imePadding()) {
            // The top bar switches to its scrolled look as soon as the content leaves the top.
            TopBar(title = "", onBack = onClose, scrolled = scroll.value > 0) {
                IconButton48(R.drawable.ic_m_auto_awesome, "Спросить о заметке", {
                    // Saving first lets the question see the current text. A still-empty draft has
                    // no id, so nothing is asked.
                    persist()
                    noteId.value?.let { onAsk(it, null) }
                }, tint = Ds.colors.accent)
                Box {
                    IconButton48(R.drawable.ic_m_more_vert, "Ещё", { moreMenu = true })
                    // Changing the type and «В папку…» go through ensureId, so both store a blank
                    // note when needed. Delete saves first. A never-stored draft just closes,
                    // while a stored note sets deleted before onDelete so that no later save
                    // revives it.
                    NoteMenu(
                        expanded = moreMenu,
                        current = note?.category,
                        onDismiss = { moreMenu = false },
                        onType = { option ->
                            moreMenu = false
                            NotesStore.update(ensureId()) { it.copy(category = option.category) }
                        },
                        onImage = { moreMenu = false; pickImage.launch("image/*") },
                        // Сохранённая заметка уходит хозяину экрана — тот предлагает папку.
                        onFolder = { moreMenu = false; onSaved(ensureId()) },
                        onShare = {
                            moreMenu = false
                            persist()
                            noteId.value?.let(NotesStore::get)?.let(onShare)
                        },
                        onDelete = {
                            moreMenu = false
                            persist()
                            val doomed = noteId.value?.let(NotesStore::get)
                            if (doomed == null) onClose() else { deleted.value = true; onDelete(doomed) }
                        },
                    )
                }
            }
            // weight(1f) gives this scrolling column all the height between the top bar and the
            // bottom panel.
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scroll)
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                note?.let { n ->
                    Text(noteMeta(n.createdAt, n.updatedAt), color = Ds.colors.muted, style = Ds.type.footnote)
                    // Shown only for a note without items. When items exist, their due dates
                    // appear in ItemsCard.
                    if (n.items.isEmpty() && n.dueAt != null) DueCard(n)
                    if (n.audioPath != null) VoicePlayerRow(n, player, Modifier.fillMaxWidth())
                    voiceRecords(n).forEach { VoiceRecordText(it) }
                    n.imagePath?.let { path -> NoteImage(path) { viewer = true } }
                    // «Другая дата» answers the question with null right away. A date picked later
                    // in the dialogs is written to the item through setDue.
                    n.liveQuestion()?.let { q ->
                        QuestionCard(
                            q,
                            n.items.firstOrNull { it.id == q.itemId },
                            onOption = { NotesStore.answerQuestion(n.id, it) },
                            onOtherDate = {
                                n.items.firstOrNull { it.id == q.itemId }?.let { item ->
                                    pickDue(context, item.dueAt) { due -> setDue(n.id, item, due) }
                                }
                                NotesStore.answerQuestion(n.id, null)
                            },
                            onDismiss = { NotesStore.answerQuestion(n.id, null) },
                        )
                    }
                }
                // Stores this box's coordinates for SelectionMenu and for watchOutsideTaps. The
                // pointer handler is keyed on the controller.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .onGloballyPositioned { host.value = it }
                        .pointerInput(fragments) { awaitPointerEventScope { watchOutsideTaps(fragments, host) } },
                ) {
                    // Routes the editor's text selection toolbar through the SelectionMenuState
                    // drawn below.
                    CompositionLocalProvider(LocalTextContextMenuToolbarProvider provides menu) {
                        // A fragment preview replaces the editor and is read-only; the identity
                        // check tells the two apart. Elapsed time goes to decor only while
                        // recording into this note.
                        val shown = fragments.preview ?: editor
                        RichEditor(
                            state = shown,
                            focusRequester = focus,
                            placeholder = "Заметка",
                            decor = fragments.decor(if (recordingHere) recorder.elapsedMs else null),
                            readOnly = shown !== editor,
                            onLabel = FragmentOnLabel(fragments),
                            panel = { FragmentPanel(fragments, player) },
                        )
                    }
                    // Asking about a selection saves first and passes the quoted text with the
                    // note id.
                    SelectionMenu(menu, editor, host.value) { quote ->
                        persist()
                        noteId.value?.let { onAsk(it, quote) }
                    }
                }
                // Нажатие под текстом ставит курсор в конец заметки.
                Box(
                    Modifier.fillMaxWidth().height(120.dp).plainClickable {
                        // The cursor is moved before focus is requested, so the keyboard opens at
                        // the end of the text.
                        editor.moveCursorToEnd()
                        scope.requestFocusLater(focus)
                    },
                )
                // The items card appears only for a stored note with at least one item. Toggling
                // sends the same inverted done flag to the store and to Analytics.
                note?.takeIf { it.items.isNotEmpty() }?.let { n ->
                    Column {
                        ItemsCard(
                            n,
                            onToggle = { item ->
                                NotesStore.setItemDone(n.id, item.id, !item.done)
                                Analytics.taskToggled(n, !item.done, "note")
                            },
                            onDue = { item -> pickDue(context, item.dueAt) { due -> setDue(n.id, item, due) } },
                            onRemove = { item -> NotesStore.updateItem(n.id, item.id) { null } },
                        )
                    }
                }
            }
            // Shown only when suggestionFor names a local fragment that carries a suggestion. A
            // missing key or a missing suggestion shows nothing.
            fragments.suggestionFor?.let { fragments.local[it] }?.let { f ->
                f.suggestion?.let { s ->
                    SmartInsertCard(
                        s.heading, s.items.size, f.verbatim.orEmpty(),
                        onNewBlock = DeclineSuggestionAction(fragments),
                        onAdd = AcceptSuggestionAction(fragments),
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
            // The recording bar replaces the style panel whenever any recording is active, even
            // one aimed at another note.
            if (recorder.active) {
                RecordingBar(recorder, onDone = onStopRecording, onCancel = onCancelRecording)
            } else {
                // Tapping the microphone and holding it both go through record; the hold flag is
                // passed on.
                StylePanel(
                    active = editor.currentType,
                    onType = ApplyLineTypeAction(editor),
                    onMic = { record(hold = false) },
                    onMicHold = { record(hold = true) },
                )
            }
        }
        // Placed after the Column in the same Box, so the viewer covers the whole screen.
        if (viewer) note?.imagePath?.let { ImageViewer(it) { viewer = false } }
        // The dialog stays up while confirmFormat is set, and dismissing clears it.
        fragments.confirmFormat?.let {
            DsDialog(
                "Перестроить фрагмент?",
                "Правки в этом фрагменте пропадут — его можно будет вернуть.",
                "Перестроить",
                onConfirm = fragments::confirmRebuild,
                onDismiss = { fragments.confirmFormat = null },
            )
        }
    }
}

/** Меню «Ещё»: тип заметки, картинка, «В папку…», «Поделиться», «Удалить». */
@Composable
private fun NoteMenu(
    expanded: Boolean,
    current: NoteCategory?,
    onDismiss: () -> Unit,
    onType: (TypeOption) -> Unit,
    onImage: () -> Unit,
    onFolder: () -> Unit,
    onShare: () -> Unit,
    onDelete: () -> Unit,
) {
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(14.dp),
        containerColor = Ds.colors.surface,
    ) {
        // The menu is a fixed 264 dp wide: three type rows, then the actions.
        Column(Modifier.width(264.dp)) {
            TYPE_OPTIONS.forEach { option ->
                Row(
                    Modifier.fillMaxWidth().clickable { onType(option) }.padding(horizontal = 16.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Colour tile taken from the option's FolderColor swatch.
                    Box(Modifier.size(24.dp).clip(RoundedCornerShape(7.dp)).background(Color(option.tile.swatch)))
                    Column(Modifier.weight(1f)) {
                        // A note without a category is shown as «Мысль».
                        val selected = option.category == (current ?: NoteCategory.THOUGHT)
                        Text(option.title, color = if (selected) Ds.colors.accent else Ds.colors.title, style = Ds.type.body)
                        Text(option.hint, color = Ds.colors.muted, style = Ds.type.footnote)
                    }
                }
            }
            MenuDivider()
            MenuItem(R.drawable.ic_m_image, "Добавить картинку", onImage)
            MenuItem(R.drawable.ic_m_drive_file_move, "В папку…", onFolder)
            MenuItem(R.drawable.ic_share, "Поделиться", onShare)
            MenuItem(R.drawable.ic_m_delete, "Удалить", onDelete, true)
        }
    }
}

/** Срок и напоминание заметки без отдельных дел. */
@Composable
private fun DueCard(note: Note) {
    HeaderCard {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsIcon(R.drawable.ic_m_event, size = 22.dp, tint = Ds.colors.muted)
            // DueCard is only called when dueAt is set, so the 0L fallback is not reached from
            // this screen.
            Text(noteDateLabel(note.dueAt ?: 0L), color = Ds.colors.title, style = Ds.type.body)
        }
        CardDivider()
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DsIcon(R.drawable.ic_m_notifications, size = 22.dp, tint = Ds.colors.muted)
            // Events phrase a zero offset as «В начале», other notes as «В срок».
            Text(remindText(note, note.category == NoteCategory.EVENT), color = Ds.colors.title, style = Ds.type.body)
        }
    }
}

/** Расшифровка голосовой заметки, если в тексте её уже нет (текст заменён сводкой). */
private fun voiceRecords(note: Note): List<VoiceRecord> = listOfNotNull(
    note.voiceVerbatim?.takeIf { it.isNotBlank() && !note.body.contains(it) }?.let { VoiceRecord("Как сказал", it) },
)

/**
 * Label above the text, 2 dp apart.
 */
@Composable
private fun VoiceRecordText(record: VoiceRecord) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(record.label, color = Ds.colors.muted, style = Ds.type.footnote)
        Text(record.text, color = Ds.colors.labelSecondary, style = Ds.type.subheadline)
    }
}

/**
 * Loading restarts only when path changes, because sizePx is not a key. The value is null until
 * loadThumbnail returns.
 */
@Composable
private fun rememberImage(path: String, sizePx: Int): ImageBitmap? =
    produceState<ImageBitmap?>(null, path) { value = loadThumbnail(path, sizePx) }.value

/** Картинка заметки; нажатие открывает просмотр. */
@Composable
private fun NoteImage(path: String, onOpen: () -> Unit) {
    // Decoded at 1080 px for the 200 dp preview. The viewer loads the same path separately at 2048
    // px.
    val image = rememberImage(path, 1080)
    Box(
        Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Ds.colors.field)
            .clickable(onClickLabel = "Открыть картинку", onClick = onOpen),
    ) {
        // Until the image loads, the box shows only the field background.
        image?.let { Image(it, "Картинка", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** Просмотр картинки во весь экран: щипок и сдвиг, двойной тап — исходный вид. */
@Composable
private fun ImageViewer(path: String, onClose: () -> Unit) {
    val image = rememberImage(path, 2048)
    // Zoom and offset are shared by both gesture handlers and by the image's graphicsLayer.
    val scale = remember { mutableStateOf(1f) }
    val shift = remember { mutableStateOf(Offset.Zero) }
    BackHandler(onBack = onClose)
    // Transform gestures and taps get separate pointerInput handlers. Each handler object is
    // remembered, so it stays the same instance across recompositions.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit, remember { ImageViewerTransformHandler(scale, shift) })
            .pointerInput(Unit, remember { ImageViewerTapHandler(scale, shift) }),
    ) {
        image?.let {
            Image(
                it, "Картинка",
                Modifier.fillMaxSize().graphicsLayer {
                    // Read inside the graphicsLayer block, so gestures update the layer without
                    // recomposing the Box.
                    scaleX = scale.value; scaleY = scale.value
                    translationX = shift.value.x; translationY = shift.value.y
                },
                contentScale = ContentScale.Fit,
            )
        }
        // statusBarsPadding keeps the close button below the status bar on the black background.
        IconButton48(R.drawable.ic_m_close, "Закрыть", onClose, Modifier.statusBarsPadding(), tint = Color.White)
    }
}

/**
 * An explicitly picked time clears allDay and suggested on the item.
 */
private fun setDue(noteId: Long, item: NoteItem, due: Long) =
    NotesStore.updateItem(noteId, item.id) { it.copy(dueAt = due, allDay = false, suggested = false) }

/** Выбор даты и времени системными диалогами; без срока — завтра в 9:00. */
private fun pickDue(context: Context, current: Long?, onPicked: (Long) -> Unit) {
    val zone = ZoneId.systemDefault()
    // With no current due date the pickers start at tomorrow 09:00 in the system zone.
    val start = current?.let { LocalDateTime.ofInstant(Instant.ofEpochMilli(it), zone) }
        ?: LocalDate.now().plusDays(1).atTime(9, 0)
    // DatePickerDialog months start at 0: 5 March opens as month 2, and m + 1 turns it back into
    // 3. The time picker opens in 24-hour mode after a date is chosen.
    DatePickerDialog(context, { _, y, m, d ->
        TimePickerDialog(context, { _, h, min ->
            onPicked(LocalDate.of(y, m + 1, d).atTime(LocalTime.of(h, min)).atZone(zone).toInstant().toEpochMilli())
        }, start.hour, start.minute, true).show()
    }, start.year, start.monthValue - 1, start.dayOfMonth).show()
}

/** Группа строк на подложке карточки. */
@Composable
fun HeaderCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Ds.colors.group),
        content = content,
    )
}

/** Разделитель строк карточки, от начала текста строки. */
@Composable
fun CardDivider() {
    // Starts 50 dp in, so the line begins at the row's text rather than its icon.
    HorizontalDivider(Modifier.padding(start = 50.dp), thickness = 0.5.dp, color = Ds.colors.separator)
}

/** «Сегодня, 14:30», «Завтра, 09:00», «5 марта, 18:00» (другой год — с годом). */
fun noteDateLabel(millis: Long): String {
    val at = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val today = LocalDate.now()
    // Yesterday, today and tomorrow get words. For example, a date two days ahead in the same year
    // gives «7 марта, 18:00», and in another year «7 марта 2031, 18:00».
    val day = when (at.toLocalDate()) {
        today -> "Сегодня"
        today.plusDays(1) -> "Завтра"
        today.minusDays(1) -> "Вчера"
        else -> at.format(DateTimeFormatter.ofPattern(if (at.year == today.year) "d MMMM" else "d MMMM yyyy", ru))
    }
    // The time is always 24-hour: 9:05 becomes «09:05».
    return day + ", " + at.format(DateTimeFormatter.ofPattern("HH:mm"))
}

/** Подпись напоминания: «Без напоминания», «По плану», «В срок» / «В начале», «За 15 мин». */
fun remindLabel(remindBeforeMin: Int, event: Boolean): String = when {
    // The special values are tested before the range checks, so they win whatever their numbers
    // are.
    remindBeforeMin == Note.REMIND_NONE -> "Без напоминания"
    remindBeforeMin == Note.REMIND_AUTO -> "По плану"
    // Zero and negative offsets mean at the due time. For example, 15 gives «За » plus
    // ReminderPlan.minutes(15).
    remindBeforeMin <= 0 -> if (event) "В начале" else "В срок"
    else -> "За " + ReminderPlan.minutes(remindBeforeMin)
}

/**
 * Заголовок, который пользователь дал заметке сам; пусто, если заголовка нет или это
 * заглушка («Заметка», «Запись 3») либо первая строка текста.
 */
fun editableTitle(note: Note): String {
    val t = note.title.trim()
    // The trimmed title is compared, but the untrimmed title is returned. A title «Покупки» over a
    // body whose first line is «Молоко» comes back as is, and a title equal to that first line
    // gives "".
    return if (t.isEmpty() || SyncEngine.isPlaceholderTitle(t) || t == Note.firstLine(note.body)) "" else note.title
}

/** Событие «заметку правили», если за время на экране её текст или заголовок изменился. */
fun trackEdit(note: Note) {
    // Nothing is tracked if the note has since been deleted, or if its body and title match the
    // version passed in.
    val now = NotesStore.get(note.id) ?: return
    if (now.body == note.body && now.title == note.title) return
    // The event carries the note's age in days since createdAt.
    Analytics.track("note_edit", "age_d" to Analytics.ageDays(note.createdAt))
}
