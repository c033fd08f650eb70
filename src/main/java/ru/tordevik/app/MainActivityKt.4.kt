package ru.tordevik.app

import android.content.Context
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import ru.tordevik.app.data.ChatThread
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.HomeTab
import ru.tordevik.app.ui.LegacyHomeScreen
import ru.tordevik.app.ui.NoteDetailScreen
import ru.tordevik.app.ui.NoteEditScreen
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.ReminderSettingsScreen
import ru.tordevik.app.ui.ReviewScreen
import ru.tordevik.app.ui.UpcomingScreen
import ru.tordevik.app.ui.WeeklyDigestScreen
import ru.tordevik.app.ui.growFrom
import ru.tordevik.app.ui.chat.ChatScreen
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.folders.AllFoldersScreen
import ru.tordevik.app.ui.folders.FolderScreen
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.home.HomeScreen
import ru.tordevik.app.ui.home.NoteActions
import ru.tordevik.app.ui.nav.Destination
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab
import ru.tordevik.app.ui.note.NoteScreen
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.profile.AboutScreen
import ru.tordevik.app.ui.profile.AiConnectScreen
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.profile.CaptureSettingsScreen
import ru.tordevik.app.ui.profile.ProfileScreen
import ru.tordevik.app.ui.tasks.TaskActions
import ru.tordevik.app.ui.tasks.TasksScreen
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.voice.VoiceRecorder

// Выбирает экран для текущего пункта навигации.
@Composable
private fun AppHostScreen(
    destination: Destination<Screen>,
    tour: Tour,
    notes: SnapshotStateList<Note>,
    folderUi: FolderUi,
    noteActions: NoteActions,
    navigator: Navigator,
    homeContent: @Composable () -> Unit,
    tasksState: TasksState,
    taskActions: TaskActions,
    chatSession: ChatSession,
    voiceRecorder: VoiceRecorder,
    context: Context,
    handler: Handler,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    origin: OpenOrigin,
    scope: AnimatedContentScope,
    captureControls: CaptureControls,
    gestureSettingsContent: @Composable (onBack: () -> Unit) -> Unit,
    onMenu: () -> Unit,
    snacks: Snacks,
    recordState: MutableState<Boolean>,
    homeTabState: MutableState<HomeTab>,
    coroutineScope: CoroutineScope,
) {
    when (val screen = destination.screen) {
        Screen.Home -> HomeScreen(
            tour.demo?.let { notes.toList() + it } ?: notes.toList(),
            folderUi,
            noteActions,
            { name -> openFolderFromHome(navigator, name) },
            { openAllFoldersFromHome(navigator) },
            { openSearchFromHome(navigator) },
            navigator.rootTaps[Tab.NOTES] ?: 0,
            homeContent,
        )

        // This gets the same list as Home, including the demo note during the tour.
        Screen.Tasks -> TasksScreen(
            tour.demo?.let { notes.toList() + it } ?: notes.toList(),
            tasksState,
            taskActions,
            { openFromTasks(navigator) },
        )

        Screen.Chat -> ChatScreen(
            chatSession,
            navigator::back,
            { note -> openNoteFromChat(navigator, note) },
        )

        is Screen.Note -> NoteScreen(
            screen.id,
            screen.folder,
            screen.preset,
            voiceRecorder,
            { closeNote(voiceRecorder, navigator, snacks) },
            { target, append ->
                startVoiceRecording(
                    context, voiceRecorder, origin, snacks, navigator, launcher, handler, recordState,
                    target, append,
                )
            },
            { stopVoiceRecording(voiceRecorder, navigator, snacks) },
            { cancelVoiceRecording(voiceRecorder) },
            { id, quote -> openAiChat(navigator, id, quote) },
            { id -> onNoteSaved(folderUi, id) },
            { note -> onNoteDeleted(navigator, snacks, note) },
            { note -> shareNote(context, note) },
            Modifier.growFrom(origin.point, scope),
        )

        is Screen.Folder -> FolderScreen(
            screen.name,
            notes.toList(),
            folderUi,
            noteActions,
            navigator::back,
            { addNoteToFolder(screen, navigator) },
            {
                // The folder screen on the stack is passed on, together with the permission
                // launcher and recordState that the note screen's recording also uses.
                startFolderVoiceNote(
                    screen, context, voiceRecorder, origin, snacks, navigator, launcher, handler, recordState,
                )
            },
            { text -> askChatFromFolder(chatSession, navigator, text) },
        )

        Screen.AllFolders -> AllFoldersScreen(
            notes.toList(),
            folderUi,
            navigator::back,
            { name -> openFolderFromAll(navigator, name) },
        )

        Screen.Profile -> ProfileScreen(
            notes.toList(),
            captureControls,
            { openAiConnectFromProfile(navigator) },
            { openTipsFromProfile(navigator) },
            { openCaptureSettingsFromProfile(navigator) },
            { openAboutFromProfile(navigator) },
            navigator::back,
        )

        Screen.CaptureSettings -> CaptureSettingsScreen(
            captureControls,
            { openReminderSettings(navigator) },
            navigator::back,
        )

        Screen.About -> AboutScreen(
            { restartTour(tour, navigator) },
            navigator::back,
        )

        Screen.ReminderSettings -> ReminderSettingsScreen(navigator::back)

        // The caller supplies this content and gets only the back action.
        Screen.GestureSettings -> gestureSettingsContent(navigator::back)

        Screen.AiConnect -> AiConnectScreen(navigator::back)

        // The selected tab lives in homeTabState, owned by the caller, so it is kept across
        // recompositions of this host.
        Screen.LegacyHome -> LegacyHomeScreen(
            notes.toList(),
            homeTabState.value,
            { tab -> homeTabState.value = tab },
            { note -> openNoteFromLegacyHome(navigator, note) },
            { category -> openCategory(navigator, category) },
            onMenu,
            navigator::back,
            { openUpcomingFromLegacyHome(navigator) },
            { openReviewFromLegacyHome(navigator) },
        )

        is Screen.Detail -> {
            // NotesStore is read directly instead of searching the notes list. If the id is gone,
            // for example because the note was deleted while this entry was still on the stack, no
            // screen is drawn and the entry is popped.
            val note = NotesStore.getById(screen.id)
            if (note == null) {
                // The effect is keyed on Unit, so back() runs once when this branch enters
                // composition, not on every recomposition.
                LaunchedEffect(Unit) { navigator.back() }
            } else {
                NoteDetailScreen(
                    note,
                    notes.toList(),
                    navigator::back,
                    { editNoteFromDetail(note, navigator) },
                    { completeNoteFromDetail(note, navigator) },
                    { deleteNoteFromDetail(note, navigator) },
                    { other -> openNoteFromDetail(navigator, other) },
                    Modifier.growFrom(origin.point, scope),
                )
            }
        }

        is Screen.AiChat -> {
            // This has the same rule as Detail: a note that is gone pops the entry instead of
            // opening a chat.
            val chatNote = NotesStore.getById(screen.id)
            if (chatNote == null) {
                LaunchedEffect(Unit) { navigator.back() }
            } else {
                // Отдельная сессия чата на каждую заметку.
                val noteSession = remember(screen.id) {
                    ChatSession(
                        context.applicationContext,
                        coroutineScope,
                        ChatThread.OfNote(screen.id),
                    )
                }
                // Example: a quote of "  text " becomes "«text» — ". A null or blank quote becomes
                // an empty string.
                ChatScreen(
                    noteSession,
                    navigator::back,
                    { note -> openNoteFromAiChat(navigator, note) },
                    chatNote.title,
                    // Непустая цитата идёт в «ёлочках» перед вопросом.
                    screen.quote?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { "\u00ab$it\u00bb \u2014 " }.orEmpty(),
                )
            }
        }

        Screen.Upcoming -> UpcomingScreen(
            notes.toList(),
            navigator::back,
            { note -> openNoteFromUpcoming(navigator, note) },
        )

        Screen.Review -> ReviewScreen(
            notes.toList(),
            navigator::back,
        )

        Screen.WeeklyDigest -> WeeklyDigestScreen(
            notes.toList(),
            navigator::back,
        )

        is Screen.Edit -> {
            // existing is null both when the screen has no id and when the id is not found in
            // NotesStore. The save callback gets that same value.
            val existing = screen.id?.let { NotesStore.getById(it) }
            NoteEditScreen(
                existing,
                screen.category,
                { title, body, reminderAt, pinned ->
                    saveEditedNote(existing, screen, navigator, title, body, reminderAt, pinned)
                },
                navigator::back,
            )
        }
    }
}
