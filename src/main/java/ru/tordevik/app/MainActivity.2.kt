package ru.tordevik.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import ru.tordevik.app.api.Account
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.capture.AudioRecorder
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.data.Settings
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.ui.HomeTab
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.folders.FolderOverlay
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab
import ru.tordevik.app.ui.onboarding.MicState
import ru.tordevik.app.ui.onboarding.TourStep
import ru.tordevik.app.ui.onboarding.micState
import ru.tordevik.app.ui.onboarding.notificationsReady
import ru.tordevik.app.ui.onboarding.openAppSettings
import ru.tordevik.app.ui.voice.RecordTarget
import ru.tordevik.app.ui.voice.VoiceRecorder

/** Entry activity; hands note deep links to the app host. */
class MainActivity : ComponentActivity() {

    /**
     * Held as Compose state so the host reacts when a later intent changes the target note.
     */
    private val deepLink = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and the recents preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Let the system splash go as soon as the first frame is drawn.
        installSplashScreen().setKeepOnScreenCondition { false }
        deepLink.value = noteIdFrom(intent)
        mountMainActivityHost(deepLink, VERSION_CODE)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val id = noteIdFrom(intent)
        // A later intent without a note id leaves the current deep link in place rather than
        // clearing it.
        if (id != null) deepLink.value = id
    }
}

sealed interface Screen {
    data class Tabs(val sel: Tab) : Screen
    data object Settings : Screen
    data object Archive : Screen
    data object Trash : Screen
    data class Note(val id: Long?, val folder: String?, val draft: String?) : Screen
}

internal fun push(navigator: Navigator<Screen>, screen: Screen) = navigator.push(screen)
internal fun back(navigator: Navigator<Screen>) = navigator.back()
internal fun replaceTop(navigator: Navigator<Screen>, screen: Screen) = navigator.replaceTop(screen)

internal fun selectTab(navigator: Navigator<Screen>, tab: Tab) {
    // Only a real tab change is tracked; reselecting the current tab still reaches the navigator.
    if (tab != navigator.tab) Analytics.track("tab_open", "tab" to tab.name.lowercase())
    navigator.select(tab)
}

private fun noOpUnit() {}

private fun setSheetFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readHomeTab(state: MutableState<HomeTab>): HomeTab = state.value

private fun deleteNote(snacks: Snacks, note: Note) {
    val detached = NotesStore.detach(note.id) ?: return
    // The note is detached first, so it stays recoverable until the snack resolves. One callback
    // purges its files, the other puts it back.
    snacks.show("Заметка удалена", "Отменить", { purgeNoteAndChat(detached) }, { restoreNote(detached) })
}

private fun purgeNoteAndChat(note: Note) {
    NotesStore.purgeFiles(note)
    // The chat is cleared only if the note did not return to the store in the meantime.
    if (NotesStore.get(note.id) == null) ChatStore.clear(note.id)
}

private fun restoreNote(note: Note) { NotesStore.restore(note) }

private fun readPendingAction(state: MutableState<(() -> Unit)?>): (() -> Unit)? = state.value

private fun onMicPermissionResult(
    context: Context,
    snacks: Snacks,
    pendingAfterPermission: MutableState<(() -> Unit)?>,
    granted: Boolean,
) {
    trackPermission(Manifest.permission.RECORD_AUDIO, granted, "capture")
    Prefs.setMicRequested(context)
    // The pending action runs before it is cleared, and it is cleared on both outcomes, so it
    // never fires on a later result.
    if (granted) readPendingAction(pendingAfterPermission)?.invoke()
    else snacks.show("Нет доступа к микрофону", "Настройки", onAction = { openAppSettingsUnit(context) })
    setPendingAction(pendingAfterPermission, null)
}

private fun openAppSettingsUnit(context: Context) { openAppSettings(context) }

private fun startRecording(
    context: Context, recorder: VoiceRecorder, origin: OpenOrigin, snacks: Snacks,
    navigator: Navigator<Screen>, launcher: ManagedActivityResultLauncher<String, Boolean>,
    handler: Handler, pendingAfterPermission: MutableState<(() -> Unit)?>,
    target: RecordTarget, fromNoteScreen: Boolean,
) {
    // Finishing is posted to the handler rather than run inside the recorder's callback.
    fun finish() = handler.post { finishRecording(recorder, navigator, snacks) }
    when (micState(context)) {
        MicState.GRANTED -> {
            try {
                recorder.start(target, fromNoteScreen, origin.point) { finish() }
            } catch (_: Exception) {
                snacks.show("Микрофон сейчас недоступен")
                // Returning here keeps a failed start from opening an empty note screen.
                return
            }
            // An empty note screen is pushed only when the top is not already an unsaved note (id
            // null). Finishing then replaces it instead of stacking a second one.
            if (target is RecordTarget.NewNote && (navigator.top !is Screen.Note || (navigator.top as Screen.Note).id != null))
                push(navigator, Screen.Note(null, target.folder, null))
        }
        MicState.DENIED_FOREVER -> snacks.show("Нет доступа к микрофону", "Настройки", onAction = { openAppSettingsUnit(context) })
        else -> {
            setPendingAction(pendingAfterPermission) {
                // A retry after a granted permission always passes fromNoteScreen as false.
                startRecording(context, recorder, origin, snacks, navigator, launcher, handler, pendingAfterPermission, target, false)
            }
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

private fun finishRecording(recorder: VoiceRecorder, navigator: Navigator<Screen>, snacks: Snacks) {
    // Both the recorder callback and an explicit finish can reach this point, so a second call
    // does nothing.
    if (!recorder.active) return
    val (target, result) = recorder.finish()
    when (result) {
        is AudioRecorder.Result.Saved -> {
            val folder = if (target is RecordTarget.NewNote) target.folder else null
            // A null target is saved as a new voice note with no folder.
            val asVoiceNote = target is RecordTarget.NewNote || target == null
            if (asVoiceNote) {
                val note = VoiceFragments.newNote(result.file, result.durationMs, folder)
                val top = navigator.top
                // The unsaved placeholder screen is swapped for the saved note, so back does not
                // return to an empty note.
                if (top is Screen.Note && top.id == null) replaceTop(navigator, Screen.Note(note.id, folder, null))
                else push(navigator, Screen.Note(note.id, folder, null))
            } else if (target is RecordTarget.Existing) {
                val folded = VoiceFragments.add(target.noteId, result.file, result.durationMs) != null
                // When the fragment cannot be added to the existing note, the audio is kept as its
                // own note with no folder.
                if (!folded) {
                    val note = VoiceFragments.newNote(result.file, result.durationMs, null)
                    snacks.show("Запись сохранена отдельной заметкой", "Открыть", onAction = { openNoteUnit(note, navigator) })
                }
            }
        }
        AudioRecorder.Result.TooShort -> snacks.show("Слишком короткая запись — удерживай дольше")
        AudioRecorder.Result.Failed -> snacks.show("Не удалось сохранить запись")
    }
}

private fun openNoteUnit(note: Note, navigator: Navigator<Screen>) { push(navigator, Screen.Note(note.id, null, null)) }

/**
 * Steps other than NOTIFY and SIGN_IN never count as done here.
 */
private fun isTourStepDone(context: Context, step: TourStep): Boolean = when (step) {
    TourStep.NOTIFY -> notificationsReady(context, Settings.alarmEvents)
    TourStep.SIGN_IN -> !Account.state.anonymous
    else -> false
}

private fun setDialogFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setPanelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readSheetFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readPanelFlag(state: MutableState<Boolean>): Boolean = state.value

private fun backUnit(navigator: Navigator<Screen>) = back(navigator)

private fun setRequestFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readRequestFlag(state: MutableState<Boolean>): Boolean = state.value

private fun finishRecordingUnit(recorder: VoiceRecorder, navigator: Navigator<Screen>, snacks: Snacks) {
    finishRecording(recorder, navigator, snacks)
}

private fun openListedNote(navigator: Navigator<Screen>, note: Note) {
    // A note with id -7 is never opened.
    if (note.id != -7L) push(navigator, Screen.Note(note.id, null, null))
}

private fun moveNoteToFolder(ui: FolderUi, note: Note) {
    ui.overlay = FolderOverlay.MoveNotes(listOf(note.id))
}

private fun deleteNoteUnit(snacks: Snacks, note: Note) { deleteNote(snacks, note) }

private fun togglePinned(note: Note) {
    NotesStore.update(note.id) { it.copy(pinned = !it.pinned) }
}
