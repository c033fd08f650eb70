package ru.tordevik.app

import android.content.Context
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import ru.tordevik.app.data.Note
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.AccentFab
import ru.tordevik.app.ui.design.Backdrop
import ru.tordevik.app.ui.design.LocalBackdrop
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.home.SearchOverlay
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab
import ru.tordevik.app.ui.nav.TabBar
import ru.tordevik.app.ui.nav.actionSize
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.onboarding.TourStep
import ru.tordevik.app.ui.onboarding.TourTarget
import ru.tordevik.app.ui.onboarding.tourTarget
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.voice.RecordTarget
import ru.tordevik.app.ui.voice.VoiceRecorder

/** Нижняя панель с кнопкой действия текущей вкладки. */
@Composable
private fun TabBarHost(
    nav: Navigator<Screen>,
    searchOpen: MutableState<Boolean>,
    tour: Tour,
    context: Context,
    handler: Handler,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    origin: OpenOrigin,
    snacks: Snacks,
    recording: MutableState<Boolean>,
    tasks: TasksState,
) {
    TabBar(nav.tab, nav::select, { searchOpen.value = true }) {
        when (nav.tab) {
            Tab.NOTES -> AccentFab(
                R.drawable.ic_m_add,
                "Новая заметка",
                {
                    // In the tour's DEMO step the plus button opens the demo editor instead of
                    // pushing a new note.
                    if (tour.step == TourStep.DEMO) tour.openDemoEditor()
                    else nav.push(Screen.Note(null))
                },
                Modifier.tourTarget(tour, TourTarget.PLUS),
                // Долгое нажатие начинает запись голосовой заметки.
                {
                    // The long press is redirected the same way during DEMO, so startRecording is
                    // never called while that step is active.
                    if (tour.step == TourStep.DEMO) tour.openDemoEditor()
                    else startRecording(
                        context, recorder, origin, snacks, nav, launcher, handler, recording,
                        RecordTarget.NewNote(null), true,
                    )
                },
                size = actionSize,
            )
            // The tasks button has no long press and no tour target; its new note starts from the
            // preset given by the tasks state.
            Tab.TASKS -> AccentFab(
                R.drawable.ic_m_add,
                "Новая задача",
                { nav.push(Screen.Note(null, preset = tasks.newTaskPreset())) },
                size = actionSize,
            )
        }
    }
}

@Composable
private fun AnimatedVisibilityScope.SearchOverlayHost(
    backdrop: Backdrop,
    index: SnapshotStateList<Note>,
    nav: Navigator<Screen>,
    session: ChatSession,
    searchOpen: MutableState<Boolean>,
) {
    // Оверлей получает ту же подложку через LocalBackdrop.
    CompositionLocalProvider(LocalBackdrop provides backdrop) {
    // The overlay gets a plain list copy of the index, taken at this composition.
    SearchOverlay(
        notes = index.toList(),
        onClose = { searchOpen.value = false },
        onOpenNote = { note ->
            searchOpen.value = false
            nav.push(Screen.Note(note.id))
        },
        onAsk = { query ->
            searchOpen.value = false
            nav.push(Screen.Chat)
            session.send(query)
        },
    )
    }
}

private fun openGestureSettings(nav: Navigator<Screen>) = nav.push(Screen.GestureSettings)

/** Поднимает экран привязки ИИ-аккаунта. */
private fun openAiConnect(nav: Navigator<Screen>) = nav.push(Screen.AiConnect)

/** Переименовывает экраны папки в стеке навигации. */
private fun renameFolder(nav: Navigator<Screen>, old: String, newName: String) {
    // Every folder screen with the old name is swapped for one with the new name; other screens
    // and the stack order stay as they are.
    nav.replaceAll { screen ->
        if (screen is Screen.Folder && screen.name == old) Screen.Folder(newName) else screen
    }
}

/** Снимает экраны удалённой папки из стека навигации. */
private fun removeFolder(nav: Navigator<Screen>, name: String) =
    nav.removeAll { it is Screen.Folder && it.name == name }
