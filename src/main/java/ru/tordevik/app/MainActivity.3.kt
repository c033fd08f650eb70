package ru.tordevik.app

import android.content.Context
import android.os.Handler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.HomeTab
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.Backdrop
import ru.tordevik.app.ui.design.FloatingBottom
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.folders.FolderOverlay
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.voice.RecordTarget
import ru.tordevik.app.ui.voice.VoiceRecorder

private fun openFolder(navigator: Navigator<Screen>, name: String) {
    push(navigator, Screen.Folder(name))
}

private fun openAllFolders(navigator: Navigator<Screen>) {
    push(navigator, Screen.AllFolders)
}

private fun openProfile(navigator: Navigator<Screen>) {
    push(navigator, Screen.Profile)
}

private fun openProfileFromMenu(navigator: Navigator<Screen>) {
    push(navigator, Screen.Profile)
}

private fun openNote(navigator: Navigator<Screen>, note: Note) {
    push(navigator, Screen.Note(note.id))
}

// While a recording is running, closing finishes it instead of leaving the screen.
private fun closeRecorder(recorder: VoiceRecorder, navigator: Navigator<Screen>, snacks: Snacks) {
    if (recorder.active) {
        finishRecording(recorder, navigator, snacks)
    } else {
        back(navigator)
    }
}

private fun startRecordingTarget(
    context: Context,
    recorder: VoiceRecorder,
    origin: OpenOrigin,
    snacks: Snacks,
    navigator: Navigator<Screen>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    handler: Handler,
    sheetState: MutableState<Boolean>,
    target: RecordTarget,
    continuous: Boolean,
) {
    startRecording(context, recorder, origin, snacks, navigator, launcher, handler, sheetState, target, continuous)
}

private fun finishRecordingNow(recorder: VoiceRecorder, navigator: Navigator<Screen>, snacks: Snacks) {
    finishRecording(recorder, navigator, snacks)
}

private fun cancelRecording(recorder: VoiceRecorder) {
    recorder.cancel()
}

private fun openAiChat(navigator: Navigator<Screen>, noteId: Long, prompt: String?) {
    push(navigator, Screen.AiChat(noteId, prompt))
}

private fun moveNoteToFolder(folderUi: FolderUi, noteId: Long) {
    // A one-element list reuses the multi-note move overlay for a single note.
    folderUi.overlay = FolderOverlay.MoveNotes(listOf(noteId))
}

/**
 * The note screen is popped before deleteNote runs, unlike deleteNoteFromDetail, which removes
 * first and pops last.
 */
private fun deleteNoteAndBack(navigator: Navigator<Screen>, snacks: Snacks, note: Note) {
    back(navigator)
    deleteNote(snacks, note)
}

private fun shareNoteAction(context: Context, note: Note) {
    shareNote(context, note)
}

private fun newNoteInFolder(screen: Screen, navigator: Navigator<Screen>) {
    // Valid only while the current screen is Screen.Folder; any other screen throws
    // ClassCastException. The null id with a folder name opens a note that has no id yet, placed
    // in that folder.
    push(navigator, Screen.Note(null, (screen as Screen.Folder).name))
}

private fun recordNoteInFolder(
    screen: Screen,
    context: Context,
    recorder: VoiceRecorder,
    origin: OpenOrigin,
    snacks: Snacks,
    navigator: Navigator<Screen>,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    handler: Handler,
    sheetState: MutableState<Boolean>,
) {
    // Same Screen.Folder precondition as newNoteInFolder; recording here always runs in continuous
    // mode for a new note in that folder.
    startRecording(
        context,
        recorder,
        origin,
        snacks,
        navigator,
        launcher,
        handler,
        sheetState,
        RecordTarget.NewNote((screen as Screen.Folder).name),
        true,
    )
}

private fun sendChat(session: ChatSession, navigator: Navigator<Screen>, q: String) {
    // The chat screen is pushed before the question is sent, and the same session object receives
    // it.
    push(navigator, Screen.Chat)
    session.send(q)
}

private fun openFolderFromList(navigator: Navigator<Screen>, name: String) {
    push(navigator, Screen.Folder(name))
}

private fun openCaptureSettings(navigator: Navigator<Screen>) {
    push(navigator, Screen.CaptureSettings)
}

private fun openReminderSettings(navigator: Navigator<Screen>) {
    push(navigator, Screen.ReminderSettings)
}

private fun openAiConnect(navigator: Navigator<Screen>) {
    push(navigator, Screen.AiConnect)
}

private fun openAbout(navigator: Navigator<Screen>) {
    push(navigator, Screen.About)
}

private fun openGestureSettings(navigator: Navigator<Screen>) {
    push(navigator, Screen.GestureSettings)
}

// Leaves two screens before the tour starts over.
private fun restartTour(tour: Tour, navigator: Navigator<Screen>) {
    back(navigator)
    back(navigator)
    tour.restart()
}

private fun selectHomeTab(homeTab: MutableState<HomeTab>, tab: HomeTab) {
    homeTab.value = tab
}

private fun openDetail(navigator: Navigator<Screen>, note: Note) {
    push(navigator, Screen.Detail(note.id))
}

private fun newEditNote(navigator: Navigator<Screen>, category: NoteCategory?) {
    push(navigator, Screen.Edit(null, category))
}

private fun openUpcoming(navigator: Navigator<Screen>) {
    push(navigator, Screen.Upcoming)
}

private fun openWeeklyDigest(navigator: Navigator<Screen>) {
    push(navigator, Screen.WeeklyDigest)
}

private fun editNote(note: Note, navigator: Navigator<Screen>) {
    push(navigator, Screen.Edit(note.id))
}

/**
 * The chat history is cleared by note id before the note is removed, so no chat stays stored for a
 * note that no longer exists; the screen is popped last.
 */
private fun deleteNoteFromDetail(note: Note, navigator: Navigator<Screen>) {
    ChatStore.clear(note.id)
    NotesStore.remove(note)
    back(navigator)
}

private fun openNoteChat(note: Note, navigator: Navigator<Screen>) {
    push(navigator, Screen.AiChat(note.id))
}

private fun openDetailFromList(navigator: Navigator<Screen>, note: Note) {
    push(navigator, Screen.Detail(note.id))
}

private fun openNoteFromList(navigator: Navigator<Screen>, note: Note) {
    push(navigator, Screen.Note(note.id))
}

private fun openNoteFromSearch(navigator: Navigator<Screen>, note: Note) {
    push(navigator, Screen.Note(note.id))
}

// Updates an existing note (a blank title keeps the old one) or creates a new one in the edited category.
private fun saveNote(
    note: Note?,
    screen: Screen,
    navigator: Navigator<Screen>,
    title: String,
    body: String,
    reminderAt: Long?,
    pinned: Boolean,
) {
    if (note != null) {
        // Only the title falls back to the old value. For example, title "  " keeps "Shopping",
        // but an empty body replaces the old body with "".
        NotesStore.update(
            note.copy(
                title = title.ifBlank { note.title },
                body = body,
                reminderAt = reminderAt,
                pinned = pinned,
            ),
        )
    } else {
        // Reached only for a new note, and then the screen must be Screen.Edit, or the cast
        // throws.
        NotesStore.create(title, body, (screen as Screen.Edit).category, reminderAt, pinned)
    }
    // Both the update and the create paths leave the edit screen afterwards.
    back(navigator)
}

@Composable
fun AnimatedVisibilityScope.homeBottomBar(
    backdrop: Backdrop,
    navigator: Navigator<Screen>,
    homeTab: MutableState<HomeTab>,
    tour: Tour,
    context: Context,
    handler: Handler,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    origin: OpenOrigin,
    snacks: Snacks,
    sheetState: MutableState<Boolean>,
    tasksState: TasksState,
) {
    Box(Modifier.fillMaxSize()) {
        FloatingBottom(backdrop) {
            homeBottomBarContent(navigator, homeTab, tour, context, handler, launcher, recorder, origin, snacks, sheetState, tasksState)
        }
    }
}
