package ru.tordevik.app

import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.reminder.BackgroundAccess
import ru.tordevik.app.ui.HomeTab
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.home.NoteActions
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab
import ru.tordevik.app.ui.onboarding.LocalTour
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.onboarding.TourPlace
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.tasks.TaskActions
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.voice.VoiceRecorder

// Имена экранов для аналитики.
private val SCREEN_NAMES = mapOf(
    "Chat" to "chat",
    "AiChat" to "note_chat",
    "Profile" to "settings",
    "AllFolders" to "all_folders",
    "ReminderSettings" to "reminder_settings",
    "GestureSettings" to "gesture_settings",
)

/** Корневой экран вкладки. */
private fun tabRoot(tab: Tab): Screen = when (tab) {
    Tab.NOTES -> Screen.Home
    Tab.TASKS -> Screen.Tasks
}

/**
 * Хост навигации над табами: корни Заметки/Задачи лежат в [Navigator],
 * поверх корня — push-экраны.
 */
@Composable
private fun AppHost(
    onMic: () -> Unit,
    resumeTick: Int,
    initialReview: Boolean = false,
    initialUpcoming: Boolean = false,
    initialPrompt: Boolean = false,
    highlightId: Long? = null,
    onHighlightShown: () -> Unit = {},
    homeTopSlot: @Composable () -> Unit = {},
    capture: CaptureControls,
    settingsGestureScreen: @Composable (required: () -> Unit) -> Unit = {},
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val sheetScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val snacks = remember { Snacks(sheetScope, snackbarHostState) }
    val holder = rememberSaveableStateHolder()
    // Стартовый экран задают initialReview / initialUpcoming / initialPrompt.
    val navigator = remember {
        // Passes the saveable holder's removeState into the navigator together with the tab root
        // factory.
        Navigator<Screen>(::tabRoot, holder::removeState).also {
            // Only one start option applies, checked in this order: review, then upcoming tasks,
            // then a new empty note.
            if (initialReview) it.push(Screen.Review)
            else if (initialUpcoming) it.select(Tab.TASKS)
            else if (initialPrompt) it.push(Screen.Note(null))
        }
    }

    fun push(screen: Screen) {
        navigator.push(screen)
    }

    // «Назад» перехватываем, только пока навигатору есть куда вернуться.
    BackHandler(enabled = navigator.canGoBack) {
        navigator.goBack()
    }
    TrackScreens(navigator)
    val overlayOpen = remember { mutableStateOf(false) }
    val tour = remember {
        // A tour step is offered only while its name is not yet marked as shown in Prefs.
        Tour(context) { step -> !Prefs.hintShown(context, step.name) }
    }
    // Место тура: доска, задачи, заметка, чат или прочее (в том числе при открытом оверлее).
    val tourPlace = when {
        // This is checked first so an open overlay hides the tour wherever the navigator stands.
        overlayOpen.value -> TourPlace.OTHER
        navigator.atTabRoot && navigator.tab == Tab.NOTES -> TourPlace.BOARD
        navigator.atTabRoot && navigator.tab == Tab.TASKS -> TourPlace.TASKS
        navigator.top is Screen.Note -> TourPlace.NOTE
        navigator.top is Screen.Chat -> TourPlace.CHAT
        else -> TourPlace.OTHER
    }
    // Подсказки, которые ещё не показывались. backgroundHint — только тем, кто прошёл
    // онбординг до этого запуска и кому нужна помощь с работой в фоне.
    val tasksHint = remember { mutableStateOf(!Prefs.hintShown(context, "tasks")) }
    val searchHint = remember { mutableStateOf(!Prefs.hintShown(context, "search")) }
    val backgroundHint = remember {
        // Onboarding time must be at least 1 and strictly before this launch's start. A stored 0
        // means onboarding never finished, and a time at or after AppStart.at means it finished in
        // this launch, so neither gets the hint. With AppStart.at = 5000, only the values 1 to
        // 4999 qualify.
        val justOnboarded = Prefs.onboardedAt(context) in 1L until AppStart.at
        mutableStateOf(
            justOnboarded &&
                !Prefs.hintShown(context, "background") &&
                BackgroundAccess.needsHelp(context)
        )
    }
    // Тап по корню «Задач» прокручивает список наверх.
    val tasksState = remember { TasksState() }
    LaunchedEffect(navigator.rootTaps[Tab.TASKS]) {
        // The effect restarts whenever the tap count for the Tasks root changes. A missing or zero
        // count means no tap yet, so opening the tab alone does not scroll.
        if ((navigator.rootTaps[Tab.TASKS] ?: 0) > 0) tasksState.requestScrollToTop()
    }
    val session = remember { ChatSession(context.applicationContext, sheetScope) }
    val homeTab = remember { mutableStateOf(HomeTab.ALL) }
    val notes = NotesStore.notes
    val folderUi = remember { FolderUi() }
    val openOrigin = remember { OpenOrigin() }
    // Напоминание открыло заметку. Заметка недоступна (удалена) — не открываем.
    LaunchedEffect(highlightId) {
        if (highlightId != null && NotesStore.getById(highlightId) != null) {
            push(Screen.Note(highlightId))
        }
        // Runs even when the note no longer exists, so the highlight is consumed and the same id
        // does not try again on the next composition.
        if (highlightId != null) onHighlightShown()
    }
    val recorder = remember { VoiceRecorder(context) }
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Действие, ждущее разрешения на микрофон.
    val micState = remember { mutableStateOf<(() -> Unit)?>(null) }
    val launchMic = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean ->
            if (granted) micState.value?.invoke()
            else snacks.show(context.getString(R.string.mic_denied))
            micState.value = null
        },
    )
    // Пока идёт запись, «назад» останавливает её.
    BackHandler(enabled = recorder.active) {
        recorder.stop()
    }
    val noteActions = remember {
        NoteActions(
            onOpen = { note -> push(Screen.Note(note.id)) },
            onMoveToFolder = { note -> folderUi.moveToFolder(note) },
            onMorph = { note -> snacks.showMorphed(note) },
            onOther = { note -> NotesStore.togglePin(note) },
        )
    }
    val taskActions = remember {
        TaskActions(
            onOpenNote = { note -> push(Screen.Note(note.id)) },
        )
    }
    CompositionLocalProvider(
        LocalSnacks provides snacks,
        LocalTour provides tour,
    ) {
        appHostContent(
            navigator,
            density,
            overlayOpen,
            openOrigin,
            recorder,
            snacks,
            folderUi,
            notes,
            tour,
            tourPlace,
            capture,
            context,
            snackbarHostState,
            holder,
            noteActions,
            homeTopSlot,
            tasksState,
            taskActions,
            session,
            handler,
            launchMic,
            settingsGestureScreen,
            onMic,
            micState,
            homeTab,
            sheetScope,
            tasksHint,
            searchHint,
            backgroundHint,
        )
    }
}
