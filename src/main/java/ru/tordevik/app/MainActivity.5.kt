package ru.tordevik.app

import android.Manifest
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.data.RevisitStore
import ru.tordevik.app.reminder.BackgroundAccess
import ru.tordevik.app.ui.HomeTab
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab

private fun dismissTasksHint(context: Context, visible: MutableState<Boolean>) {
    Prefs.setHintShown(context, "tasks")
    setTasksHintVisible(visible, false)
}

private fun dismissSearchHint(context: Context, visible: MutableState<Boolean>) {
    Prefs.setHintShown(context, "search")
    setSearchHintVisible(visible, false)
}

private fun openBackgroundSettings(context: Context, hintVisible: MutableState<Boolean>) {
    // The hint is marked shown before leaving for system settings, so it stays hidden on return.
    Prefs.setHintShown(context, "background")
    setBackgroundHintVisible(hintVisible, false)
    BackgroundAccess.open(context)
}

private fun dismissBackgroundHint(context: Context, visible: MutableState<Boolean>) {
    Prefs.setHintShown(context, "background")
    setBackgroundHintVisible(visible, false)
}

/** Переход к разделу по его имени; неизвестные имена ничего не делают. */
private fun openSection(navigator: Navigator<Screen>, name: String) {
    when (name) {
        "tasks" -> selectTab(navigator, Tab.TASKS)
        "capture" -> push(navigator, Screen.CaptureSettings)
        "reminders" -> push(navigator, Screen.ReminderSettings)
        "assistant" -> push(navigator, Screen.AiConnect)
        "settings" -> push(navigator, Screen.Profile)
    }
}

/** Делится заголовком и текстом заметки, без пустых и повторяющихся частей. */
private fun shareNote(context: Context, note: Note) {
    val body = NoteFormat.shareText(note.body)
    // Blank parts are dropped, and a body equal to the title is shared once. For example, title
    // "A" and body "A" give just "A".
    val text = listOf(note.title, body)
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString("\n\n")
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    context.startActivity(Intent.createChooser(intent, "Поделиться заметкой"))
}

/** Откуда открыт экран. */
private const val FROM_FOLDER = "folder"
private const val FROM_CHAT = "chat"
private const val FROM_SEARCH = "search"
private const val FROM_TASKS = "tasks"
private const val FROM_BOARD = "board"
private const val FROM_SETTINGS = "settings"
private const val FROM_OTHER = "other"

@Composable
private fun TrackScreens(navigator: Navigator<Screen>) {
    val appContext = LocalContext.current.applicationContext
    // Remembered across recompositions: slot 0 is the last screen, 1 the last stack depth, 2 the
    // last tab.
    val prev = remember { arrayOfNulls<Any>(3) }
    val entry = navigator.current
    val key: Any = entry.key
    // Keyed on the entry key, so this runs once per navigation entry, not on every recomposition.
    LaunchedEffect(key) {
        val current = entry.screen
        val prevScreen = prev[0] as? Screen
        // On the first run slot 2 is null, so this is false and the depth is compared against 0.
        val tabChanged = prev[2] != null && prev[2] != navigator.tab
        // при смене вкладки открытие считается, только если его заявил открывающий
        val opensForward = if (tabChanged) {
            Analytics.hasOpenHint()
        } else {
            (prev[1] as? Int ?: 0) < navigator.depth
        }
        // The baseline is saved before the early return so that back moves also update it.
        prev[0] = current
        prev[1] = navigator.depth
        prev[2] = navigator.tab
        Analytics.setScreen(current::class.simpleName)
        if (!opensForward) return@LaunchedEffect
        // «откуда» говорит открывающий (заметка из поиска — from=search), иначе — стек
        val opened = Analytics.consumeOpenHint() ?: hintOf(prevScreen)
        when (current) {
            is Screen.Note -> current.id?.let { id ->
                NotesStore.getById(id)?.let { note ->
                    Analytics.track(
                        "note_open", "from" to opened,
                        "age_d" to Analytics.ageDays(note.createdAt),
                    )
                    RevisitStore.markOpened(appContext!!, note.uuid)
                }
            }
            is Screen.Folder -> Analytics.track("folder_open", "from" to opened)
            else -> {
                // Screens missing from SCREEN_NAMES are not tracked.
                val name = SCREEN_NAMES[current::class.simpleName]
                // чат, открытый из поиска, не отмечается
                if (name != null && !(name == "chat" && opened == FROM_SEARCH)) {
                    Analytics.track("screen_open", "screen" to name, "from" to opened)
                }
            }
        }
    }
}

/** «Откуда пришли» по предыдущему экрану. */
private fun hintOf(prev: Screen?): String = when {
    prev == Screen.Home -> FROM_BOARD
    prev == Screen.Tasks -> FROM_TASKS
    prev is Screen.Folder || prev == Screen.AllFolders -> FROM_FOLDER
    prev == Screen.Chat || prev is Screen.AiChat -> FROM_CHAT
    prev == Screen.Profile -> FROM_SETTINGS
    prev is Screen.Note -> "note"
    else -> FROM_OTHER
}

internal fun trackPermission(perm: String, granted: Boolean, from: String) {
    val name = when (perm) {
        Manifest.permission.RECORD_AUDIO -> "mic"
        Manifest.permission.POST_NOTIFICATIONS -> "notifications"
        else -> return
    }
    Analytics.track(
        "permission_result", "perm" to name,
        "result" to if (granted) "granted" else "denied", "from" to from,
    )
}

private fun SetHomeTab(tab: MutableState<HomeTab>, value: HomeTab) { tab.value = value }
private fun SetPendingAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }
