package ru.tordevik.app.capture

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.graphics.Color
import java.io.File
import java.time.Instant
import java.time.ZoneId
import ru.tordevik.app.MainActivity
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.CaptureSource
import ru.tordevik.app.data.DueParser
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.gesture.GestureOverlayService
import ru.tordevik.app.gesture.TouchReplayService
import ru.tordevik.app.ui.theme.TordevikTheme
import ru.tordevik.app.widget.CaptureWidgetProvider

/** Декод для кадра: экрану не нужно полное разрешение, доли те же. */
fun decodePreview(file: File, maxSide: Int = 640): Bitmap? = runCatching {
    // The first pass reads only the dimensions, with no pixels.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    var sample = 1
    // The sample size doubles until the longer side fits. For 4000×3000 and 640, 4000/4 = 1000 is
    // still too big, and 4000/8 = 500 fits, so the sample is 8.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
    BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )
}.getOrNull()

fun formatDuration(ms: Long): String {
    // 125_000 ms gives "2:05". Negative values become "0:00".
    val total = (ms / 1_000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}

/** Начало локальных суток, в которые попадает момент [at]. */
private fun dayStart(at: Long): Long {
    val zone = ZoneId.systemDefault()
    return Instant.ofEpochMilli(at)
        .atZone(zone)
        .toLocalDate()
        .atStartOfDay(zone)
        .toInstant()
        .toEpochMilli()
}

/**
 * The quick capture dialog: a text or voice note, an optional image, and
 * the category, folder and reminder chips.
 */
open class QuickCaptureActivity(
    private val initialMode: Mode,
    private val defaultSource: CaptureSource,
) : ComponentActivity() {

    enum class Mode { TEXT, VOICE }
    enum class VoiceState { IDLE, RECORDING, STOPPED }

    private val mode = mutableStateOf(Mode.TEXT)
    private val text = mutableStateOf("")
    private val voiceState = mutableStateOf(VoiceState.IDLE)

    /** Live waveform. Capped so a long take never grows the array unbounded. */
    private val levels = mutableStateListOf<Float>()
    private val elapsed = mutableLongStateOf(0L)
    private val message = mutableStateOf<String?>(null)
    private val playing = mutableStateOf(false)
    private val paused = mutableStateOf(false)

    // Per-capture annotations: the category and folder chips and the
    // reminder. The category starts from the intent's preset.
    private val category = mutableStateOf<NoteCategory?>(null)
    private val folder = mutableStateOf<String?>(null)
    private val dueAt = mutableStateOf<Long?>(null)
    private val dueAllDay = mutableStateOf(false)

    /** Time of a due suggestion the user dismissed; that suggestion is not
     * offered again. */
    private val dueDismissed = mutableStateOf<Long?>(null)

    /** Preview of the attached image ([sharedImage]), which comes from the
     * gallery, a screenshot or a shared image. */
    private val sharedPreview = mutableStateOf<Bitmap?>(null)

    /** The bitmap being cropped; while set, the cropper replaces the dialog. */
    private val cropping = mutableStateOf<Bitmap?>(null)

    /** True while the gallery picker or a screenshot is in progress; onStop
     *  then leaves the capture alone. */
    private val away = mutableStateOf(false)

    /** Main-thread handler for the screenshot delays. */
    private val handler = Handler(Looper.getMainLooper())

    private val presetCategory: NoteCategory? by lazy {
        // The extra must match a NoteCategory name exactly; an unknown or missing name gives no
        // preset.
        intent.getStringExtra("ru.tordevik.app.CATEGORY")?.let { name ->
            NoteCategory.entries.firstOrNull { it.name == name }
        }
    }
    private val hidesWidget by lazy { intent.getBooleanExtra(EXTRA_HIDE_WIDGET, false) }

    private var recorded: AudioRecorder.Result.Saved? = null
    private var player: MediaPlayer? = null
    private var closed = false
    private var openedAt = 0L

    /** Where the capture was opened from, for analytics and the saved note. */
    private lateinit var source: CaptureSource
    private var sharedText: String? = null
    private var sharedImage: File? = null
    private lateinit var recorder: AudioRecorder

    /** System Photo Picker; the picked image is copied and attached. */
    private val pickImage = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        away.value = false
        // A null uri means the user backed out. A failed copy also attaches nothing and keeps the
        // current image.
        uri?.let(::copyImage)?.let { attach(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Custom enter animation; the exit one is set in close().
        overridePendingTransition(R.anim.capture_enter, 0)

        // Both stores are initialised before anything below reads settings, folders or notes.
        Settings.init(applicationContext)
        NotesStore.init(applicationContext)
        recorder = AudioRecorder(this)

        // Applied only on a fresh open, so the intent's preset does not override the chip after a
        // restore.
        if (savedInstanceState == null) category.value = presetCategory

        // A share-sheet intent fills sharedText and sharedImage and is always tagged SHARE. Any
        // other intent takes its source from Capture.sourceOf, falling back to the constructor's
        // default.
        source = if (intent.action == Intent.ACTION_SEND) {
            readShared(intent)
            CaptureSource.SHARE
        } else {
            Capture.sourceOf(intent, defaultSource)
        }
        sharedPreview.value = sharedImage?.let { decodePreview(it) }

        mode.value = initialMode
        if (savedInstanceState == null) {
            // Set only on a fresh open. Discard reports the seconds since this time.
            openedAt = System.currentTimeMillis()
            Analytics.track(
                "capture_start",
                "source" to source.name.lowercase(),
                "kind" to captureKind(),
            )
        }
        // Voice mode starts recording, or asks for the mic permission, as soon as the dialog
        // opens.
        if (initialMode == Mode.VOICE) startVoice()

        // The widget is shown again in onStop or onDestroy, whichever runs first.
        if (hidesWidget) CaptureWidgetProvider.setHidden(applicationContext, true)

        // Folder chips are built once per open, not per frame.
        val folders = NotesStore.folders()
            .mapNotNull { NotesStore.folder(it) }
            .map { CaptureFolder(it.name, Color(it.color.swatch)) }

        setContent {
            TordevikTheme(Settings.darkTheme) {
                // The due suggestion is parsed from the typed text on every
                // composition, unless a reminder is set or it was dismissed.
                val due = DueParser.parse(text.value, System.currentTimeMillis())
                    ?.takeIf { dueAt.value == null && it.at != dueDismissed.value }
                // While a crop is open, the cropper is the only thing drawn.
                val crop = cropping.value
                if (crop != null) {
                    CropScreen(
                        bitmap = crop,
                        onCancel = { cropping.value = null },
                        onDone = ::cropDone,
                    )
                    return@TordevikTheme
                }
                CaptureDialog(
                    state = CaptureUiState(
                        mode = mode.value,
                        text = text.value,
                        voiceState = voiceState.value,
                        levels = levels,
                        elapsedMs = elapsed.longValue,
                        recordedMs = recorded?.durationMs ?: 0L,
                        playing = playing.value,
                        message = message.value,
                        sharedText = sharedText,
                        sharedImage = sharedPreview.value,
                        canSend = hasContent(),
                        hidden = away.value,
                        paused = paused.value,
                        category = category.value,
                        folder = folders.find { it.name == folder.value },
                        folders = folders,
                        suggestedDue = due?.let { if (it.hasTime) it.at else dayStart(it.at) },
                        suggestedAllDay = due != null && !due.hasTime,
                        dueAt = dueAt.value,
                        dueAllDay = dueAllDay.value,
                    ),
                    currentLevel = { recorder.level() },
                    currentMillis = { recorder.elapsedMs },
                    onFrame = { level, ms ->
                        if (!paused.value) {
                            // Paused frames add no bars, but the elapsed time still follows the
                            // recorder.
                            levels.add(level)
                            // At MAX_BARS (48), each new bar drops the oldest, so the waveform
                            // scrolls instead of growing.
                            if (levels.size > MAX_BARS) levels.removeAt(0)
                        }
                        elapsed.longValue = ms
                    },
                    onTextChange = { text.value = it },
                    onSetCategory = { category.value = it },
                    onSetFolder = { folder.value = it },
                    onSetReminder = {
                        dueAllDay.value = due != null && !due.hasTime
                        dueAt.value = when {
                            // With no suggestion on screen, setting a reminder clears any existing
                            // one.
                            due == null -> null
                            // A suggestion with a time keeps it exactly. A date-only one is moved
                            // to the start of its day and marked all-day.
                            due.hasTime -> due.at
                            else -> dayStart(due.at)
                        }
                    },
                    onDismissSuggestion = { dueDismissed.value = due?.at },
                    onClearReminder = {
                        // Clearing the reminder also dismisses its suggestion.
                        dueDismissed.value = dueAt.value
                        dueAt.value = null
                    },
                    onTogglePause = ::togglePause,
                    onStop = ::stopRecording,
                    onReset = ::recordAgain,
                    onTogglePlay = ::togglePlay,
                    onModeChange = ::switchMode,
                    onSend = ::send,
                    onOpenInApp = ::openInApp,
                    onDiscard = ::discard,
                    onPickImage = ::pickFromGallery,
                    onScreenshot = ::screenshot,
                    onRemoveImage = ::removeImage,
                    onCrop = ::startCrop,
                )
            }
        }
    }

    /** Gallery is a different screen, so the same away state as the
     * screenshot applies while the picker is up. */
    private fun pickFromGallery() {
        // Set before launch, because the picker stops this activity, and onStop would otherwise
        // save and close the capture.
        away.value = true
        // If the picker can't launch, leave the away state again.
        try {
            pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        } catch (_: Throwable) {
            away.value = false
            message.value = "Галерея недоступна"
        }
    }

    private fun screenshot() {
        // Set first so that onStop, triggered by the capture, leaves the dialog open.
        away.value = true
        // No dim and no keyboard while the screen is captured.
        window.setDimAmount(0f)
        currentFocus?.let {
            getSystemService(InputMethodManager::class.java)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
        // Both delays run on the main handler, so onDestroy can cancel them.
        ScreenshotSaver.setAttachTo { s -> shotDone(s) }
        handler.postDelayed({
            // Tries TouchReplayService first and falls back to ScreenshotService when it reports
            // false.
            if (!TouchReplayService.screenshot()) ScreenshotService.shoot(this)
        }, SHOT_SETTLE_MS) // let the panel get out of the way first
        handler.postDelayed({
            // Fires after 20 seconds only if no shot has cleared the away state by then.
            if (away.value) ScreenshotSaver.failed()
        }, SHOT_TIMEOUT_MS) // give up if no shot arrives
    }

    /**
     * Clears the callback so a late second result cannot attach again. The dim is restored to 0.2
     * after being zeroed for the shot.
     */
    private fun shotDone(file: File?) {
        ScreenshotSaver.setAttachTo(null)
        away.value = false
        window.setDimAmount(DIM)
        if (file != null) attach(file) else message.value = "Скриншот не получился"
    }

    /** One image slot: a newer image replaces the older one and deletes
     *  its file. */
    private fun attach(file: File) {
        // Re-attaching the file already held must not delete it.
        if (sharedImage != file) sharedImage?.delete()
        sharedImage = file
        sharedPreview.value = decodePreview(file)
        message.value = null
    }

    /** Opens the cropper on the attached image. */
    private fun startCrop() {
        val file = sharedImage ?: return
        currentFocus?.let {
            getSystemService(InputMethodManager::class.java).hideSoftInputFromWindow(it.windowToken, 0)
        }
        // The keyboard is hidden first so the cropper gets the whole screen.
        cropping.value = decodePreview(file, 1600)
    }

    /** Crop confirmed: the cropped file replaces the attached image. */
    private fun cropDone(box: CropBox) {
        // Cleared before cropping, so the dialog comes back even when the crop fails.
        cropping.value = null
        sharedImage?.let {
            val cropped = cropFile(it, box)
            // A result equal to the current file means nothing changed, so the image and preview
            // stay as they are.
            when {
                cropped == null -> message.value = "Не получилось кадрировать"
                cropped != it -> attach(cropped) // swaps file + preview, drops the original
            }
        }
    }

    /** Removes the attached image and deletes its file. */
    private fun removeImage() {
        sharedImage?.delete()
        sharedImage = null
        sharedPreview.value = null
    }

    private val micPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        Analytics.track(
            "permission_result", "perm" to "mic",
            "result" to if (granted) "granted" else "denied", "from" to "capture",
        )
        // A denial falls back to text mode rather than leaving an idle voice screen.
        if (granted) startRecording() else {
            message.value = "Для записи голоса нужен доступ к микрофону"
            mode.value = Mode.TEXT
        }
    }

    // ── voice ────────────────────────────────────────────────────────────

    private fun startVoice() {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startRecording()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    private fun startRecording() {
        try {
            // The recorder's own stop callback is moved to the main thread. The state guard in
            // stopRecording makes a repeat call harmless.
            recorder.start { runOnUiThread { stopRecording() } }
            // The state is reset only after start() succeeds. A thrown start leaves the previous
            // waveform and goes back to IDLE.
            levels.clear()
            elapsed.longValue = 0L
            message.value = null
            paused.value = false
            voiceState.value = VoiceState.RECORDING
        } catch (e: Exception) {
            message.value = "Микрофон занят — возможно, идёт звонок"
            voiceState.value = VoiceState.IDLE
        }
    }

    private fun togglePause() {
        // Pause only applies to a live take. The flag is read back from the recorder rather than
        // flipped.
        if (voiceState.value != VoiceState.RECORDING) return
        if (recorder.isPaused) recorder.resume() else recorder.pause()
        paused.value = recorder.isPaused
    }

    private fun stopRecording() {
        // Called from the stop button, the recorder callback and saveNow. Only the first call
        // during a live take does anything, and a finished take is kept.
        if (voiceState.value != VoiceState.RECORDING) return
        paused.value = false
        // TooShort and Failed leave recorded unset, so nothing voice-related can be saved.
        when (val result = recorder.stop()) {
            is AudioRecorder.Result.Saved -> {
                recorded = result
                voiceState.value = VoiceState.STOPPED
            }
            AudioRecorder.Result.TooShort -> {
                message.value = "Слишком коротко — запиши ещё раз"
                voiceState.value = VoiceState.IDLE
            }
            AudioRecorder.Result.Failed -> {
                message.value = "Не получилось записать"
                voiceState.value = VoiceState.IDLE
            }
        }
    }

    /** Reset and start again — the old take is deleted, not accumulated. */
    private fun recordAgain() {
        dropVoice()
        startVoice()
    }

    private fun dropVoice() {
        stopPlayback()
        // The take's file is deleted here, so a re-record never leaves old files behind.
        if (recorder.isRecording) recorder.cancel()
        recorded?.file?.delete()
        recorded = null
        paused.value = false
        voiceState.value = VoiceState.IDLE
    }

    private fun togglePlay() {
        if (playing.value) {
            stopPlayback()
            return
        }
        val file = recorded?.file ?: return
        // A failing setDataSource or prepare leaves no player, and playing stays false.
        player = runCatching {
            MediaPlayer().apply {
                setDataSource(file.absolutePath)
                // Playback end releases the player just like a manual stop.
                setOnCompletionListener { stopPlayback() }
                prepare()
                start()
            }
        }.getOrNull()
        playing.value = player != null
    }

    private fun stopPlayback() {
        player?.release()
        player = null
        playing.value = false
    }

    /** Switches between text and voice; leaving voice drops the recording. */
    private fun switchMode() {
        if (mode.value == Mode.VOICE) {
            dropVoice()
            message.value = null
            mode.value = Mode.TEXT
        } else {
            mode.value = Mode.VOICE
            startVoice()
        }
    }

    private fun hasContent() = when (mode.value) {
        // Voice counts as content while recording and after a kept take, not after a failed or
        // too-short one.
        Mode.VOICE -> voiceState.value != VoiceState.IDLE
        // Blank typed text still counts when shared text or an image is attached.
        Mode.TEXT -> text.value.isNotBlank() || sharedText != null || sharedImage != null
    }

    // ── save ─────────────────────────────────────────────────────────────

    /**
     * Saves the capture. An explicitly chosen category wins over the chip;
     * with neither, a reminder makes the note a task. Returns null when
     * there is nothing to save.
     */
    private fun saveNow(chosen: NoteCategory?): Note? {
        // Priority: the held category, then the chip, then TASK when a reminder is set, otherwise
        // none.
        val label = chosen
            ?: category.value
            ?: if (dueAt.value != null) NoteCategory.TASK else null
        val extras = Capture.Extras(
            folder = folder.value,
            dueAt = dueAt.value,
            // All-day only counts when a reminder is set.
            allDay = dueAllDay.value && dueAt.value != null,
        )
        return if (mode.value == Mode.VOICE) {
            // Finishes a live take first. If it turns out too short, recorded is null and nothing
            // is saved.
            stopRecording()
            stopPlayback()
            val file = recorded ?: return null
            // Cleared once handed to the note, so a later dropVoice cannot delete the saved file.
            recorded = null
            Capture.saveVoice(
                this, file.file, file.durationMs, source,
                label, text.value, extras,
            )
        } else {
            // Typed "  buy milk " with shared "link" becomes "buy milk\n\nlink". Blank typed text
            // is left out entirely.
            val body = listOfNotNull(text.value.trim().ifEmpty { null }, sharedText).joinToString("\n\n")
            if (body.isEmpty() && sharedImage == null) return null
            // The image is released once saved, so the delete in onDestroy and discard cannot
            // remove the note's file.
            Capture.saveText(
                this, body,
                source, sharedImage?.absolutePath, label, extras,
            ).also { sharedImage = null }
        }
    }

    private fun send(chosen: NoteCategory?) {
        // type_by tells how the category was set: by hold, by chip, or none.
        Analytics.track(
            "capture_send", "source" to source.name.lowercase(), "kind" to captureKind(),
            "type_by" to when {
                chosen != null -> "hold"
                category.value != null -> "chip"
                else -> "none"
            },
            "folder" to (folder.value != null),
            "due" to (dueAt.value != null),
        )
        // With nothing to save, the dialog stays open, though capture_send has already been
        // tracked.
        val note = saveNow(chosen) ?: return
        val label = note.category?.let { " как ${it.label}" }.orEmpty()
        Capture.toast(this, "Сохранено$label")
        close()
    }

    /** Saves what was captured and opens the main app with that note
     * highlighted. */
    private fun openInApp() {
        // Even with nothing saved the app opens, with -1 as the highlight id.
        val note = saveNow(null)
        startActivity(
            Intent(this, MainActivity::class.java)
                .putExtra("ru.tordevik.app.HIGHLIGHT_NOTE", note?.id ?: -1L)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                ),
        )
        close()
    }

    /** An attached image counts as "photo" even alongside text. */
    private fun captureKind(): String = when {
        // An attached image outranks voice and text.
        sharedImage != null -> "photo"
        mode.value == Mode.VOICE -> "voice"
        else -> "text"
    }

    /** Explicit cancel: drops the recording and the image without saving. */
    private fun discard() {
        Analytics.track(
            "capture_cancel", "source" to source.name.lowercase(), "kind" to captureKind(),
            "after_s" to (System.currentTimeMillis() - openedAt) / 1000,
        )
        dropVoice()
        sharedImage?.delete()
        sharedImage = null
        close()
    }

    private fun close() {
        // Set before finish so the onStop that follows does not save a second time.
        closed = true
        finish()
        // Called after finish() so the exit animation applies to this close.
        overridePendingTransition(0, R.anim.capture_exit)
    }

    /**
     * Leaving the dialog any other way saves what was captured. A
     * configuration change is not a dismissal.
     */
    override fun onStop() {
        super.onStop()
        // The picker and the screenshot belong to other screens.
        if (isChangingConfigurations || away.value) return
        // Show the widget again.
        if (hidesWidget) CaptureWidgetProvider.setHidden(applicationContext, false)

        // Any other dismissal, such as going home, saves the capture if it has content and then
        // closes it.
        if (!closed) {
            if (hasContent()) {
                saveNow(null)?.let { Capture.toast(this, "Сохранено") }
            }
            close()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null) // the screenshot delays go with the activity
        if (away.value) {
            ScreenshotSaver.setAttachTo(null) // drop the pending screenshot callback
        }
        // A take still running when the activity dies is cancelled, not saved.
        if (recorder.isRecording) recorder.cancel()
        stopPlayback()
        if (hidesWidget) CaptureWidgetProvider.setHidden(applicationContext, false)
        // Only an image that was never saved is left here, because saving clears sharedImage.
        if (isFinishing) sharedImage?.delete()
        // Every exit ends here, so the gesture overlay resumes its touches here.
        if (isFinishing && intent.getBooleanExtra(EXTRA_RESUME_GESTURE, false)) {
            GestureOverlayService.resumeTouches(this)
        }
        super.onDestroy()
    }

    // ── the share sheet ──────────────────────────────────────────────────

    private fun readShared(intent: Intent) {
        // Subject and text are trimmed, and empty values count as missing. Subject "Hi" with text
        // "Hi" gives just "Hi".
        val fromSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT)?.trim()
        val plain = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
        // Subject on its own line above the text; the same string in both
        // is kept once.
        sharedText = listOfNotNull(fromSubject?.ifEmpty { null }, plain?.ifEmpty { null })
            .distinct().joinToString("\n").ifEmpty { null }

        val type = intent.type
        if (type != null && type.startsWith("image/")) {
            // API 33 added the typed getParcelableExtra; older versions use the untyped one.
            val uri: Uri? = if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_STREAM)
            }
            sharedImage = uri?.let { copyImage(it) }
        }
    }

    /** Copies the image behind [uri] into a local file. */
    private fun copyImage(uri: Uri): File? = Capture.copyImage(this, uri)

    companion object {
        const val EXTRA_HIDE_WIDGET = "ru.tordevik.app.HIDE_WIDGET"

        /** Resume the gesture overlay's touches when this capture finishes. */
        const val EXTRA_RESUME_GESTURE = "ru.tordevik.app.RESUME_GESTURE"

        /** Bars kept in the live waveform. */
        const val MAX_BARS = 48

        private const val DIM = 0.2f // the dialog window's dim amount

        /** Delay before the screenshot so the panel is off the screen. */
        private const val SHOT_SETTLE_MS = 350L

        /** Gives up on a screenshot that never arrives. */
        private const val SHOT_TIMEOUT_MS = 20_000L
    }
}
