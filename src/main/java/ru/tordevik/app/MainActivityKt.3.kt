package ru.tordevik.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.home.NoteActions
import ru.tordevik.app.ui.nav.Destination
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.tasks.TaskActions
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.voice.VoiceRecorder

private fun destinationKey(it: Destination) = it.key

/**
 * Переход между экранами: при смене корня (часть ключа до «/») — без анимации,
 * внутри одного корня — короткий кросс-фейд.
 */
private fun contentTransformFor(
    navigator: Navigator,
    transitionScope: AnimatedContentTransitionScope<Destination>
): ContentTransform {
    // The root is the key text before the first '/', or the whole key if it has none: "notes/edit"
    // and "notes/list" share the root "notes", but "notes/edit" and "tasks" do not.
    val crossRoot = transitionScope.initialState.key.substringBefore('/') !=
        transitionScope.targetState.key.substringBefore('/')
    return if (crossRoot) {
        // A switch between roots swaps the screen at once, with no fade.
        EnterTransition.None togetherWith ExitTransition.None
    } else {
        // Fade-in and fade-out run together, both over 200 ms.
        val transform = fadeIn(tween(200)) togetherWith fadeOut(tween(200))
        // Порядок отрисовки по глубине стека навигации.
        transform.targetContentZIndex = navigator.depth.toFloat()
        transform
    }
}

/**
 * Экран назначения в собственном SaveableStateProvider с ключом назначения,
 * чтобы его сохраняемое состояние переживало уход с экрана.
 */
@Composable
private fun destinationEntry(
    holder: SaveableStateHolder,
    tour: Tour,
    list: SnapshotStateList<Note>,
    ui: FolderUi,
    actions: NoteActions,
    navigator: Navigator,
    cloud: CloudPicker,
    tasksState: TasksState,
    taskActions: TaskActions,
    session: ChatSession,
    recorder: VoiceRecorder,
    context: Context,
    handler: Handler,
    launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    origin: OpenOrigin,
    transitionScope: AnimatedContentScope,
    captureControls: CaptureControls,
    onOpen: (String, OpenOrigin, Snacks?) -> Unit,
    onDiscard: () -> Unit,
    snacks: Snacks,
    selection: MutableState<Set<String>>,
    searchState: MutableState<String?>,
    scope: CoroutineScope,
    dest: Destination
) {
    // Saved state is keyed only by dest.key, so destinations with equal keys share one saved
    // state. Leaving a screen and returning restores it.
    holder.SaveableStateProvider(dest.key) {
        destinationContent(
            dest, tour, list, ui, actions, navigator, cloud, tasksState,
            taskActions, session, recorder, context, handler, launcher,
            origin, transitionScope, captureControls, onOpen, onDiscard, snacks,
            selection, searchState, scope
        )
    }
}
