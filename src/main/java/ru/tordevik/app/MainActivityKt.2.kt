package ru.tordevik.app

import android.content.Context
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import ru.tordevik.app.api.Announcements
import ru.tordevik.app.ui.AnnouncementHost
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.DsSnackbarHost
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.design.backdropSource
import ru.tordevik.app.ui.design.rememberBackdrop
import ru.tordevik.app.ui.folders.FolderOverlays
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.home.NoteActions
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.onboarding.BubbleAt
import ru.tordevik.app.ui.onboarding.Coach
import ru.tordevik.app.ui.onboarding.CoachActions
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.onboarding.TourLayer
import ru.tordevik.app.ui.onboarding.TourPlace
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.tasks.TaskActions
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.theme.Ds
import ru.tordevik.app.ui.voice.VoiceRecorder

// Content of the app host: current screen, bottom bar, chat overlay, folder overlays,
// onboarding tour and coaches, background-work dialog, snackbars and announcements.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppHostContent(
    navigator: Navigator,
    density: Density,
    chatOpen: MutableState<Boolean>,
    origin: OpenOrigin,
    recorder: VoiceRecorder,
    snacks: Snacks,
    folderUi: FolderUi,
    folders: SnapshotStateList<Any?>,
    tour: Tour,
    tourPlace: TourPlace,
    captureControls: CaptureControls,
    context: Context,
    snackbarHostState: SnackbarHostState,
    saveableStateHolder: SaveableStateHolder,
    noteActions: NoteActions,
    onNoteEvent: (Any?, Any?) -> Unit,
    tasksState: TasksState,
    taskActions: TaskActions,
    chatSession: ChatSession,
    handler: Handler,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    onCaptureEvent: (Any?, Any?, Any?) -> Unit,
    onCaptureClose: () -> Unit,
    hostFlag: MutableState<Boolean>,
    screenFlag: MutableState<Boolean>,
    scope: CoroutineScope,
    tasksCoachPending: MutableState<Boolean>,
    chatCoachPending: MutableState<Boolean>,
    backgroundAskPending: MutableState<Boolean>,
) {
    // The bottom bar is shown only at a tab root, with the chat closed and the keyboard hidden.
    val showBottomBar = if (navigator.atTabRoot && !chatOpen.value) {
        // Reading IME visibility needs the ExperimentalLayoutApi opt-in above, and it recomposes
        // the host each time the keyboard opens or closes.
        !WindowInsets.isImeVisible
    } else {
        false
    }
    // One backdrop is shared: the screen writes into it, and both the bottom bar and the chat
    // overlay read from it.
    val backdrop = rememberBackdrop()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Ds.colors.background)
            .pointerInput(Unit) {
                // Keyed on Unit, so this gesture block starts once and is not restarted when these
                // arguments change.
                handleHostGestures(density, origin, recorder, snacks, navigator)
            },
    ) {
        // A transition runs only when screenKey changes, so destinations with the same key swap
        // content without animating.
        AnimatedContent(
            targetState = navigator.current,
            // The screen is a backdrop source only while something is drawn over it.
            modifier = Modifier.fillMaxSize()
                .then(if (!showBottomBar && !chatOpen.value) Modifier else Modifier.backdropSource(backdrop)),
            transitionSpec = { screenTransition(navigator) },
            label = "screen",
            contentKey = { screenKey(it) },
        ) { destination ->
            AppScreen(
                saveableStateHolder, tour, folders, folderUi, noteActions, navigator, onNoteEvent, tasksState,
                taskActions, chatSession, recorder, context, handler, permissionLauncher, origin, captureControls,
                onCaptureEvent, onCaptureClose, snacks, hostFlag, screenFlag, scope, this, destination,
            )
        }
        // Box children are drawn in order, so the bar sits over the screen, and the chat,
        // overlays, tour, snackbars and announcements each sit above the ones before.
        AnimatedVisibility(
            visible = showBottomBar,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(150)),
        ) {
            BottomBarLayer(
                backdrop, navigator, chatOpen, tour, context, handler, permissionLauncher, recorder, origin,
                snacks, hostFlag, tasksState, this,
            )
        }
        AnimatedVisibility(
            visible = chatOpen.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(150)),
        ) {
            // The chat overlay is drawn over the bottom bar, though the bar is already hidden
            // while the chat is open.
            ChatOverlay(backdrop, folders, chatOpen, navigator, chatSession, this)
        }
        // A plain copy of the folder list is passed here, and reading it subscribes this host to
        // changes in the list.
        FolderOverlays(
            folderUi,
            folders.toList(),
            { openFolder(navigator, it) },
            { folderId, noteId -> openFolderNote(navigator, folderId, noteId) },
        )
        // While the tour runs, no coach and no background-work dialog is shown.
        if (tour.active) {
            TourLayer(
                tour,
                tourPlace,
                captureControls,
                navigator::navigate,
                { skipTour(navigator) },
                { finishTour(navigator) },
            )
        } else {
            // At most one coach is shown at a time. The tasks coach wins when both are pending,
            // and it appears only on the TASKS tour place.
            if (tasksCoachPending.value && tourPlace == TourPlace.TASKS) {
                Coach(
                    title = null,
                    text = "Здесь все дела из заметок — списком, на неделю или месяц. Отметить сделанное можно прямо тут.",
                    actions = CoachActions("Понятно", { dismissTasksCoach(context, tasksCoachPending) }),
                    showSkip = false,
                    bubbleAt = BubbleAt.BOTTOM,
                )
            } else if (chatCoachPending.value && chatOpen.value) {
                // The chat coach appears only while the chat overlay is open.
                Coach(
                    title = "Спроси tordevik",
                    text = "Напиши вопрос своими словами — ассистент ответит по твоим заметкам со ссылками на них.",
                    actions = CoachActions("Понятно", { dismissChatCoach(context, chatCoachPending) }),
                    showSkip = false,
                    bubbleAt = BubbleAt.TOP,
                )
            }
            // This check is separate from the coach checks, so the dialog can appear together with
            // a coach.
            if (backgroundAskPending.value) {
                DsDialog(
                    "Разреши tordevik работать в фоне",
                    "Иначе телефон может закрыть tordevik — и напоминание придёт с опозданием или не придёт вовсе.",
                    "Разрешить",
                    { allowBackgroundWork(context, backgroundAskPending) },
                    { postponeBackgroundAsk(context, backgroundAskPending) },
                    false,
                    "Позже",
                )
            }
        }
        // The snackbar host is drawn after the overlays, so it sits above them. It is lifted by
        // the navigation bar and keyboard insets plus 84dp.
        DsSnackbarHost(
            snackbarHostState,
            Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 84.dp),
        )
        // During the tour only blocking announcements are shown.
        val announcement = Announcements.current
        // With the tour active and no current announcement, the host is not composed at all.
        if (!tour.active || (announcement != null && announcement.blocking)) {
            AnnouncementHost { openAnnouncementLink(navigator, it) }
        }
    }
}
