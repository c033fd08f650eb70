package ru.tordevik.app

import android.Manifest
import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.analytics.CrashUploadWorker
import ru.tordevik.app.api.Account
import ru.tordevik.app.api.Announcements
import ru.tordevik.app.api.Backend
import ru.tordevik.app.capture.CaptureNotification
import ru.tordevik.app.capture.CaptureTileService
import ru.tordevik.app.capture.VoiceCaptureActivity
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.data.Settings
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.gesture.GestureOverlayService
import ru.tordevik.app.gesture.TouchReplayService
import ru.tordevik.app.reminder.DailyNudges
import ru.tordevik.app.reminder.MorningScheduler
import ru.tordevik.app.reminder.NotificationAccess
import ru.tordevik.app.reminder.PromptScheduler
import ru.tordevik.app.reminder.ReminderScheduler
import ru.tordevik.app.reminder.ReviewScheduler
import ru.tordevik.app.sync.SyncWorker
import ru.tordevik.app.ui.SetupCard
import ru.tordevik.app.ui.SetupState
import ru.tordevik.app.ui.SignInScreen
import ru.tordevik.app.ui.SyncBanner
import ru.tordevik.app.ui.initLoginSdks
import ru.tordevik.app.ui.onboarding.ConsentScreen
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.profile.GestureSettingsScreen
import ru.tordevik.app.ui.theme.TordevikTheme
import ru.tordevik.app.widget.CaptureWidgetProvider

class MainActivity : ComponentActivity() {

    private val setup = mutableStateOf<SetupState?>(null)
    private val setupHidden = mutableStateOf(false)
    private val quickNotification = mutableStateOf(true)
    private val gesture = mutableStateOf(GestureSettings())

    /** Id заметки, которую надо подсветить и показать. */
    private val highlight = mutableStateOf<Long?>(null)

    /** Растёт на каждое возвращение в приложение, чтобы данные подхватились свежими. */
    private val resumeTick = mutableIntStateOf(0)

    private val permissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        for ((name, granted) in result) trackPermission(name, granted, "settings")
        // The request is recorded only when POST_NOTIFICATIONS was in this batch.
        // requestPermissions needs it to tell "never asked" apart from "denied for good", because
        // the rationale check returns false in both cases.
        if (result.containsKey(Manifest.permission.POST_NOTIFICATIONS)) {
            NotificationAccess.markRequested(this)
        }
        // The idle notification is redrawn after the dialog, since notification access may have
        // just changed.
        CaptureNotification.showIdle(this)
        refreshSetup()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Только запуск с нуля, а не пересоздание экрана.
        if (savedInstanceState == null) Announcements.onLaunch()
        NotesStore.init(applicationContext)
        VoiceFragments.resume()
        ChatStore.init(applicationContext)
        Settings.init(applicationContext)
        setupHidden.value = Prefs.setupHidden(this)
        quickNotification.value = Prefs.quickNotification(this)
        // Заново ставим напоминания всех заметок.
        NotesStore.notes.forEach { ReminderScheduler.sync(applicationContext, it) }
        ReviewScheduler.scheduleNext(applicationContext)
        MorningScheduler.scheduleNext(applicationContext)
        Settings.recordOpened()
        PromptScheduler.scheduleNext(applicationContext)
        DailyNudges.schedule(applicationContext)
        CaptureNotification.showIdle(this)
        initLoginSdks(this)
        Account.refresh(this)
        startSync()
        readHighlight(intent)
        val openReviewInitially = intent?.getBooleanExtra("openReview", false) ?: false
        val openMorningInitially = intent?.getBooleanExtra("openMorning", false) ?: false
        val openTasksInitially = intent?.getBooleanExtra(EXTRA_OPEN_TASKS, false) ?: false
        val openPromptInitially = intent?.getBooleanExtra("openPrompt", false) ?: false

        enableEdgeToEdge()
        setContent {
            TordevikTheme(darkTheme = Settings.darkTheme) {
                // The consent answer is read once per composition. Accepting calls startSync
                // again, because the call in onCreate returned early while consent was missing.
                var accepted by remember { mutableStateOf(LegalConsent.isAccepted(this)) }
                if (!accepted) {
                    ConsentScreen {
                        accepted = true
                        startSync()
                        CrashUploadWorker.enqueueIfPending(this)
                    }
                } else {
                AppHost(
                    onRequestVoice = { openVoice() },
                    resumeTick = resumeTick.intValue,
                    openReviewInitially = openReviewInitially,
                    openMorningInitially = openMorningInitially || openTasksInitially,
                    openPromptInitially = openPromptInitially,
                    highlightNoteId = highlight.value,
                    onHighlightSeen = { highlight.value = null },
                    captureTop = {
                        Column {
                            SyncBanner()
                            val current = setup.value
                            // setup stays null until the first refreshSetup in onResume, so the
                            // card cannot appear before that.
                            if (!setupHidden.value && Prefs.hasOnboarded(this@MainActivity) && current != null) {
                                SetupCard(
                                    state = current,
                                    onEnable = { requestPermissions() },
                                    onPlaceWidget = { requestWidget() },
                                    onAddTile = { requestTile() },
                                    onDismiss = { setSetupHidden(true) },
                                )
                            }
                        }
                    },
                    captureControls = CaptureControls(
                        setup = setup.value,
                        quickNotification = quickNotification.value,
                        gestureOn = gesture.value.enabled,
                        onToggleNotification = ::setQuickNotification,
                        onRequestPermissions = ::requestPermissions,
                        onAddTile = ::requestTile,
                        onPlaceWidget = ::requestWidget,
                    ),
                    gestureScreen = { onBack ->
                        GestureSettingsScreen(
                            onBack = onBack,
                            settings = gesture.value,
                            onChange = ::setGesture,
                            onGrantOverlay = {
                                startActivity(Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName"),
                                ))
                            },
                            onGrantReplay = { openReplaySettings() },
                            onEditZone = {
                                GestureOverlayService.editZone(this)
                                moveTaskToBack(true)
                            },
                        )
                    },
                )
                SignInScreen()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readHighlight(intent)
        // Пересоздаём экран, чтобы он подхватил новое намерение.
        recreate()
    }

    /** Синк сейчас и периодический — только после согласия. */
    private fun startSync() {
        // Before consent, neither the immediate nor the periodic sync is started.
        if (!LegalConsent.isAccepted(this)) return
        Backend.syncNow(this)
        SyncWorker.schedulePeriodic(this)
    }

    /**
     * Читает из намерения заметку для подсветки и отправляет аналитику открытия.
     * Для напоминания на шаг чеклиста берётся срок самого шага, а не заметки целиком.
     */
    private fun readHighlight(intent: Intent?) {
        intent ?: return
        val nudge = intent.getStringExtra("nudge")
        // A value of 0 or below is treated as no fire number.
        val fire = intent.getIntExtra("fire", 0).takeIf { it > 0 }
        if (nudge != null) {
            Analytics.track("nudge_open", "kind" to nudge, "fire" to fire)
            // Шлём раз: намерение переживает пересоздание экрана.
            intent.removeExtra("nudge")
        }
        val noteId = intent.getLongExtra(EXTRA_HIGHLIGHT_NOTE, -1L)
        // A missing extra reads as -1. Ids of zero or below mean no highlight and no open source
        // is tracked.
        if (noteId <= 0) return
        highlight.value = noteId
        if (intent.getStringExtra(EXTRA_FROM) == FROM_REMINDER) {
            Analytics.openFrom(FROM_REMINDER)
            // reminder_open — только когда пришёл номер срабатывания и это не подсказка.
            if (nudge == null && fire != null) {
                val note = NotesStore.getById(noteId)
                if (note != null) {
                    val itemId = intent.getStringExtra("item")
                    val time = if (itemId != null) {
                        // If the item id is not found in the note, the note's own due time is
                        // used.
                        note.items.find { it.id == itemId }?.dueAt ?: note.dueAt
                    } else {
                        note.dueAt
                    }
                    Analytics.track(
                        "reminder_open",
                        "source" to if ((intent.getStringExtra("source") ?: note.dueSource) == "ai") "ai" else "user",
                        "kind" to if (itemId != null) "item" else "note",
                        "after_min" to time?.let { ((System.currentTimeMillis() - it) / 60_000L).coerceAtLeast(0) },
                        "alarm" to intent.getBooleanExtra("alarm", false),
                        "fire" to fire,
                    )
                }
            }
            // Одноразово: повтор намерения после поворота не должен считать открытие второй раз.
            intent.removeExtra(EXTRA_FROM)
            // Reminder opens never fall through to the widget/capture tracking below.
            return
        }
        // Any FROM other than widget, including none, is counted as capture.
        Analytics.openFrom(if (intent.getStringExtra(EXTRA_FROM) == FROM_WIDGET) "widget" else "capture")
    }

    override fun onResume() {
        super.onResume()
        // Composables keyed on this value reload after every return to the screen.
        resumeTick.intValue++
        refreshSetup()
        refreshGesture()
        GestureOverlayService.sync(this)
        Backend.syncIfStale(this)
        // This is paired with the false value in onPause, so the backend sees foreground only
        // between resume and pause.
        Backend.setForeground(this, true)
        // Объявления — только для тех, кто уже дал согласие.
        if (LegalConsent.isAccepted(this)) Announcements.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        Backend.setForeground(this, false)
        Announcements.onPause()
    }

    private fun refreshGesture() {
        gesture.value = GestureSettings(
            enabled = Prefs.gestureEnabled(this),
            permitted = android.provider.Settings.canDrawOverlays(this),
            mode = Prefs.gestureMode(this),
            showZone = Prefs.gestureShowZone(this),
            replayGranted = TouchReplayService.isEnabled(),
            zEnabled = Prefs.gestureZ(this),
            vEnabled = Prefs.gestureV(this),
            pEnabled = Prefs.gestureP(this),
            corner = Prefs.gestureCorner(this),
            customZone = Prefs.gestureZone(this) != null,
        )
        // This is keyed by "setup_gesture" and needs both the setting and the overlay permission.
        if (gesture.value.enabled && gesture.value.permitted) Analytics.once("setup_gesture", "setup_done", "item" to "gesture")
    }

    internal fun setGesture(settings: GestureSettings) {
        Prefs.setGestureEnabled(this, settings.enabled)
        Prefs.setGestureMode(this, settings.mode)
        Prefs.setGestureShowZone(this, settings.showZone)
        Prefs.setGestureZ(this, settings.zEnabled)
        Prefs.setGestureV(this, settings.vEnabled)
        Prefs.setGestureP(this, settings.pEnabled)
        Prefs.setGestureCorner(this, settings.corner)
        // Своей зоны больше нет — забываем сохранённую.
        if (!settings.customZone) Prefs.setGestureZone(this, null)
        // Enabled is already saved. Refresh and the service restart are left to onResume after the
        // user returns from the overlay settings.
        if (settings.enabled && !android.provider.Settings.canDrawOverlays(this)) {
            startActivity(Intent(
                android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName"),
            ))
            return
        }
        refreshGesture()
        // Перезапускаем сервис, чтобы он подхватил новые настройки.
        stopService(Intent(this, GestureOverlayService::class.java))
        GestureOverlayService.sync(this)
    }

    internal fun openReplaySettings() {
        // The flattened component is passed both as a direct extra and inside the
        // show_fragment_args bundle. These are the keys the Settings app reads to point at this
        // service's entry.
        val component = ComponentName(this, TouchReplayService::class.java).flattenToString()
        val fragmentArgs = Bundle().apply { putString(":settings:fragment_args_key", component) }
        startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
            putExtra(":settings:fragment_args_key", component)
            putExtra(":settings:show_fragment_args", fragmentArgs)
        })
    }

    private fun refreshSetup() {
        val manager = AppWidgetManager.getInstance(this)
        // On Android 13+ the mic step counts as done only with notifications also granted. Both
        // are asked for by the same button.
        setup.value = SetupState(
            micAllowed = hasPermission(Manifest.permission.RECORD_AUDIO) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    hasPermission(Manifest.permission.POST_NOTIFICATIONS)),
            widgetPlaced = CaptureWidgetProvider.isPlaced(this),
            widgetPinSupported = manager.isRequestPinAppWidgetSupported,
            tileAdded = Prefs.tileAdded(this),
            tileSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
            samsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true),
        )
        setup.value?.let {
            if (it.widgetPlaced) Analytics.once("setup_widget", "setup_done", "item" to "widget")
            if (it.tileAdded) Analytics.once("setup_tile", "setup_done", "item" to "tile")
        }
    }

    private fun hasPermission(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    internal fun requestPermissions() {
        val notificationsGranted = NotificationAccess.enabled(this)
        // Системный диалог уже не покажется: старый Android или отказ без повторного запроса.
        val notificationsBlocked = !notificationsGranted && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                NotificationAccess.requested(this) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            )
        val required = buildList {
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from Android 13. It is skipped when
            // blocked, because the dialog would not appear.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted && !notificationsBlocked) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // If only notifications are missing and blocked, the list is empty and the user is sent to
        // settings instead.
        if (required.isNotEmpty()) {
            permissions.launch(required.toTypedArray())
        } else {
            // Нечего просить в диалоге и отказ уже стоит — уводим в настройки.
            if (notificationsBlocked) startActivity(NotificationAccess.settingsIntent(this))
        }
    }

    internal fun requestWidget() {
        val provider = ComponentName(this, CaptureWidgetProvider::class.java)
        // The result is not observed here. widgetPlaced picks it up on the next refreshSetup in
        // onResume.
        AppWidgetManager.getInstance(this).requestPinAppWidget(provider, null, null)
    }

    internal fun requestTile() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        getSystemService(StatusBarManager::class.java).requestAddTileService(
            ComponentName(this, CaptureTileService::class.java),
            "Записать мысль",
            Icon.createWithResource(this, R.drawable.ic_mic),
            mainExecutor,
        ) { result ->
            if (result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
                result == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
            ) {
                Prefs.setTileAdded(this, true)
            }
            refreshSetup()
        }
    }

    private fun setSetupHidden(hidden: Boolean) {
        Prefs.setSetupHidden(this, hidden)
        setupHidden.value = hidden
    }

    internal fun setQuickNotification(enabled: Boolean) {
        Prefs.setQuickNotification(this, enabled)
        quickNotification.value = enabled
        // This is called after the preference is saved so the notification reflects the new value.
        CaptureNotification.showIdle(this)
    }

    internal fun openVoice() {
        startActivity(
        // APP: запись открыта из самого приложения.
        Intent(this, VoiceCaptureActivity::class.java).putExtra("ru.tordevik.app.SOURCE", "APP"),
        )
    }

    companion object {
        const val EXTRA_HIGHLIGHT_NOTE = "ru.tordevik.app.HIGHLIGHT_NOTE"
        const val EXTRA_FROM = "ru.tordevik.app.FROM"
        /** Открыть задачи: ведёт туда же, куда и openMorning. */
        const val EXTRA_OPEN_TASKS = "ru.tordevik.app.OPEN_TASKS"
        const val FROM_REMINDER = "reminder"
        const val FROM_WIDGET = "widget"
    }
}
