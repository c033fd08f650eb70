/*
 * Runs the whole app from one activity. MainActivity sets up stores, schedulers, sync and
 * analytics, reads deep-link extras from its intent, and sets Compose content that shows
 * ConsentScreen until consent is accepted and AppHost after that. AppHost keeps a Navigator of
 * Screen values whose tab roots come from tabRoot, remembers the shared helpers (snacks, tour,
 * chat session, recorder, folder UI) and passes them through AppHostContent and destinationEntry
 * to AppHostScreen, which maps each Screen to its composable. Most small top-level functions are
 * the callbacks those screens receive: they push or pop the navigator, change NotesStore or flip a
 * MutableState. Voice capture runs through startRecording and finishRecording, with a pending
 * action kept across the microphone permission request, while TrackScreens and readHighlight
 * report screen opens and reminder opens to Analytics.
 */
package ru.tordevik.app

import android.Manifest
import android.app.StatusBarManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.CoroutineScope
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.analytics.CrashUploadWorker
import ru.tordevik.app.api.Account
import ru.tordevik.app.api.Announcements
import ru.tordevik.app.api.Backend
import ru.tordevik.app.capture.AudioRecorder
import ru.tordevik.app.capture.CaptureNotification
import ru.tordevik.app.capture.CaptureTileService
import ru.tordevik.app.capture.VoiceCaptureActivity
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.ChatThread
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteFormat
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.data.RevisitStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.data.VoiceFragments
import ru.tordevik.app.gesture.GestureOverlayService
import ru.tordevik.app.gesture.TouchReplayService
import ru.tordevik.app.reminder.BackgroundAccess
import ru.tordevik.app.reminder.DailyNudges
import ru.tordevik.app.reminder.MorningScheduler
import ru.tordevik.app.reminder.NotificationAccess
import ru.tordevik.app.reminder.PromptScheduler
import ru.tordevik.app.reminder.ReminderScheduler
import ru.tordevik.app.reminder.ReviewScheduler
import ru.tordevik.app.sync.SyncWorker
import ru.tordevik.app.ui.AnnouncementHost
import ru.tordevik.app.ui.HomeTab
import ru.tordevik.app.ui.LegacyHomeScreen
import ru.tordevik.app.ui.NoteDetailScreen
import ru.tordevik.app.ui.NoteEditScreen
import ru.tordevik.app.ui.OpenOrigin
import ru.tordevik.app.ui.ReminderSettingsScreen
import ru.tordevik.app.ui.ReviewScreen
import ru.tordevik.app.ui.SetupCard
import ru.tordevik.app.ui.SetupState
import ru.tordevik.app.ui.SignInScreen
import ru.tordevik.app.ui.SyncBanner
import ru.tordevik.app.ui.UpcomingScreen
import ru.tordevik.app.ui.WeeklyDigestScreen
import ru.tordevik.app.ui.chat.ChatScreen
import ru.tordevik.app.ui.chat.ChatSession
import ru.tordevik.app.ui.design.AccentFab
import ru.tordevik.app.ui.design.Backdrop
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.DsSnackbarHost
import ru.tordevik.app.ui.design.FloatingBottom
import ru.tordevik.app.ui.design.LocalBackdrop
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.Snacks
import ru.tordevik.app.ui.design.backdropSource
import ru.tordevik.app.ui.design.rememberBackdrop
import ru.tordevik.app.ui.folders.AllFoldersScreen
import ru.tordevik.app.ui.folders.FolderOverlay
import ru.tordevik.app.ui.folders.FolderOverlays
import ru.tordevik.app.ui.folders.FolderScreen
import ru.tordevik.app.ui.folders.FolderUi
import ru.tordevik.app.ui.growFrom
import ru.tordevik.app.ui.home.HomeScreen
import ru.tordevik.app.ui.home.NoteActions
import ru.tordevik.app.ui.home.SearchOverlay
import ru.tordevik.app.ui.initLoginSdks
import ru.tordevik.app.ui.nav.Destination
import ru.tordevik.app.ui.nav.Navigator
import ru.tordevik.app.ui.nav.Tab
import ru.tordevik.app.ui.nav.TabBar
import ru.tordevik.app.ui.nav.actionSize
import ru.tordevik.app.ui.note.NoteScreen
import ru.tordevik.app.ui.onboarding.BubbleAt
import ru.tordevik.app.ui.onboarding.Coach
import ru.tordevik.app.ui.onboarding.CoachActions
import ru.tordevik.app.ui.onboarding.ConsentScreen
import ru.tordevik.app.ui.onboarding.DemoNote
import ru.tordevik.app.ui.onboarding.LocalTour
import ru.tordevik.app.ui.onboarding.MicState
import ru.tordevik.app.ui.onboarding.Tour
import ru.tordevik.app.ui.onboarding.TourLayer
import ru.tordevik.app.ui.onboarding.TourPlace
import ru.tordevik.app.ui.onboarding.TourStep
import ru.tordevik.app.ui.onboarding.TourTarget
import ru.tordevik.app.ui.onboarding.micState
import ru.tordevik.app.ui.onboarding.notificationsReady
import ru.tordevik.app.ui.onboarding.openAppSettings
import ru.tordevik.app.ui.onboarding.tourTarget
import ru.tordevik.app.ui.profile.AboutScreen
import ru.tordevik.app.ui.profile.AiConnectScreen
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.profile.CaptureSettingsScreen
import ru.tordevik.app.ui.profile.GestureSettingsScreen
import ru.tordevik.app.ui.profile.ProfileScreen
import ru.tordevik.app.ui.tasks.TaskActions
import ru.tordevik.app.ui.tasks.TasksScreen
import ru.tordevik.app.ui.tasks.TasksState
import ru.tordevik.app.ui.theme.Ds
import ru.tordevik.app.ui.theme.TordevikTheme
import ru.tordevik.app.ui.voice.RecordTarget
import ru.tordevik.app.ui.voice.VoiceRecorder
import ru.tordevik.app.widget.CaptureWidgetProvider

/** Entry activity; hands note deep links to the app host. */
class MainActivity : ComponentActivity() {

    /**
     * Stays null until refreshSetup runs, from onResume or after a permission or tile result.
     * While it is null the setup card is not drawn and CaptureControls receives null.
     */
    private val setup = mutableStateOf<SetupState?>(null)
    /**
     * Loaded from Prefs in onCreate and written back by setSetupHidden, so hiding the card lasts
     * across launches.
     */
    private val setupHidden = mutableStateOf(false)
    /**
     * The true default is replaced from Prefs in onCreate before the content is set.
     */
    private val quickNotification = mutableStateOf(true)
    /**
     * Rebuilt by refreshGesture on every resume and after setGesture, so the GestureSettings()
     * default only stands until the first onResume.
     */
    private val gesture = mutableStateOf(GestureSettings())

    /**
     * Id заметки, которую надо подсветить и показать. Held as Compose state so the host reacts when
     * a later intent changes the target note.
     */
    private val highlight = mutableStateOf<Long?>(null)

    /** Растёт на каждое возвращение в приложение, чтобы данные подхватились свежими. */
    private val resumeTick = mutableIntStateOf(0)

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. Each answered permission is reported with from "settings". After that
     * the idle capture notification is shown again and the setup state is recomputed, so the card
     * shows the new answer.
     */
    private val permissions: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        for ((name, granted) in result) trackPermission(name, granted, "settings")
        // Only a request that actually included the notification permission is recorded.
        // requestPermissions later combines this record with shouldShowRequestPermissionRationale
        // to tell a lasting denial apart from a permission that was never asked for.
        if (result.containsKey(Manifest.permission.POST_NOTIFICATIONS)) {
            NotificationAccess.markRequested(this)
        }
        CaptureNotification.showIdle(this)
        refreshSetup()
    }

    /**
     * Starts the work in a fixed order: stores first, then the schedulers and sync, then the
     * intent extras, and only after that the Compose content that reads all of them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Block screenshots and the recents preview.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE,
        )
        // Let the system splash go as soon as the first frame is drawn.
        installSplashScreen().setKeepOnScreenCondition { false }
        // Только запуск с нуля, а не пересоздание экрана.
        if (savedInstanceState == null) Announcements.onLaunch()
        // The stores are set up before anything reads them. The reminder loop below walks
        // NotesStore.notes, and readHighlight looks notes up by id. Because onNewIntent recreates
        // the activity, this whole block runs again for every new intent, so every note's reminder
        // is resynced each time.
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
        // startSync returns early while no consent is stored. On a first run this call does
        // nothing, and the consent callback in setContent starts sync instead.
        startSync()
        // Runs before setContent, so the highlight state already holds the note id when AppHost
        // first composes and its LaunchedEffect can open the note.
        readHighlight(intent)
        // The four open flags are read only here. onNewIntent stores the new intent and recreates
        // the activity, so a later intent reaches this code as well. openMorning and the tasks
        // extra both become initialUpcoming, which AppHost turns into selecting the Tasks tab.
        val openReviewInitially = intent?.getBooleanExtra("openReview", false) ?: false
        val openMorningInitially = intent?.getBooleanExtra("openMorning", false) ?: false
        val openTasksInitially = intent?.getBooleanExtra(EXTRA_OPEN_TASKS, false) ?: false
        val openPromptInitially = intent?.getBooleanExtra("openPrompt", false) ?: false

        enableEdgeToEdge()
        setContent {
            TordevikTheme(darkTheme = Settings.darkTheme) {
                // The consent state is remembered for the composition and flipped locally by the
                // ConsentScreen callback. startSync checks LegalConsent again on its own, so it
                // syncs only if the acceptance is already stored when the callback runs.
                var accepted by remember { mutableStateOf(LegalConsent.isAccepted(this)) }
                if (!accepted) {
                    ConsentScreen {
                        accepted = true
                        startSync()
                        // The enqueue sits only in the acceptance callback, so it happens after
                        // consent is given. Launches where consent was given earlier do not take
                        // this path.
                        CrashUploadWorker.enqueueIfPending(this)
                    }
                } else {
                // AppHost reads highlight.value and resumeTick.intValue here, so a new note id or
                // a resume recomposes this content with the new values.
                AppHost(
                    onMic = { openVoice() },
                    resumeTick = resumeTick.intValue,
                    initialReview = openReviewInitially,
                    initialUpcoming = openMorningInitially || openTasksInitially,
                    initialPrompt = openPromptInitially,
                    highlightId = highlight.value,
                    onHighlightShown = { highlight.value = null },
                    homeTopSlot = {
                        Column {
                            SyncBanner()
                            val current = setup.value
                            // The setup card needs three things at once: it was not hidden, Prefs
                            // says onboarding is done, and refreshSetup has already produced a
                            // state.
                            if (!setupHidden.value && Prefs.hasOnboarded(this@MainActivity) && current != null) {
                                SetupCard(
                                    state = current,
                                    onGrantPermissions = { requestPermissions() },
                                    onAddWidget = { requestWidget() },
                                    onAddTile = { requestTile() },
                                    onHide = { setSetupHidden(true) },
                                )
                            }
                        }
                    },
                    capture = CaptureControls(
                        setup = setup.value,
                        quickNotification = quickNotification.value,
                        gestureEnabled = gesture.value.enabled,
                        setQuickNotification = ::setQuickNotification,
                        grantPermissions = ::requestPermissions,
                        addTile = ::requestTile,
                        addWidget = ::requestWidget,
                    ),
                    settingsGestureScreen = { onBack ->
                        GestureSettingsScreen(
                            onBack = onBack,
                            gesture = gesture.value,
                            onGestureChange = ::setGesture,
                            onRequestOverlay = {
                                startActivity(Intent(
                                    android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:$packageName"),
                                ))
                            },
                            onEnableReplay = { openReplaySettings() },
                            onEditZone = {
                                GestureOverlayService.editZone(this)
                                moveTaskToBack(true)
                            },
                        )
                    },
                )
                // SignInScreen is composed in the accepted branch right after AppHost, with no
                // condition of its own here.
                SignInScreen()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so after recreate the new onCreate reads this
        // intent's open flags instead of the first one's.
        setIntent(intent)
        // A later intent without a note id leaves the current highlight in place rather than
        // clearing it.
        readHighlight(intent)
        // Пересоздаём экран, чтобы он подхватил новое намерение.
        recreate()
    }

    /** Синк сейчас и периодический — только после согласия. */
    private fun startSync() {
        // Called from onCreate and from the consent callback. The stored consent check skips both
        // the immediate sync and the periodic schedule until acceptance is saved.
        if (!LegalConsent.isAccepted(this)) return
        Backend.syncNow(this)
        SyncWorker.schedulePeriodic(this)
    }

    /**
     * Читает из намерения заметку для подсветки и отправляет аналитику открытия.
     * Для напоминания на шаг чеклиста берётся срок самого шага, а не заметки целиком.
     */
    private fun readHighlight(intent: Intent?) {
        // A null intent leaves both the highlight and the analytics untouched.
        intent ?: return
        val nudge = intent.getStringExtra("nudge")
        // A missing or non-positive fire number becomes null. For example, an absent extra reads
        // as 0 and gives null, and that later stops reminder_open from being sent.
        val fire = intent.getIntExtra("fire", 0).takeIf { it > 0 }
        if (nudge != null) {
            Analytics.track("nudge_open", "kind" to nudge, "fire" to fire)
            // Шлём раз: намерение переживает пересоздание экрана.
            intent.removeExtra("nudge")
        }
        // A missing extra, or an id of zero or below, means no highlight and no open source is
        // tracked.
        val noteId = noteIdFrom(intent) ?: return
        // Set before the tracking guard, so every pass over an intent with a valid id opens the
        // note again, even when its open was already counted.
        highlight.value = noteId
        // The open is tracked once per intent: it is read again after onNewIntent's recreate and
        // after a rotation.
        if (intent.getBooleanExtra(OPEN_TRACKED, false)) return
        // The marker is written into the intent itself, which survives recreate and configuration
        // changes, so the next pass returns at the check above.
        intent.putExtra(OPEN_TRACKED, true)
        // The reminder branch reports openFrom on its own and may add reminder_open with timing
        // details, then removes FROM so the branch runs once per intent.
        if (intent.getStringExtra(EXTRA_FROM) == FROM_REMINDER) {
            Analytics.openFrom(FROM_REMINDER)
            // reminder_open — только когда пришёл номер срабатывания и это не подсказка.
            if (nudge == null && fire != null) {
                // If the note was deleted after its reminder was set, no reminder_open is sent,
                // but openFrom above has already been reported.
                val note = NotesStore.getById(noteId)
                if (note != null) {
                    val itemId = intent.getStringExtra("item")
                    val time = if (itemId != null) {
                        // For a checklist item, the item's own due time is used. It falls back to
                        // the note's due time when the item id is not found or the item has no due
                        // time.
                        note.items.find { it.id == itemId }?.dueAt ?: note.dueAt
                    } else {
                        note.dueAt
                    }
                    // source comes from the intent's "source" extra, or from note.dueSource when
                    // that extra is absent: "ai" gives "ai", and any other value, including null,
                    // gives "user". after_min is now minus the due time in whole minutes, floored
                    // at 0. A reminder due 90 s ago gives 1, one due in the future gives 0, and no
                    // due time gives null.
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
            // The return stops a reminder open from also being counted as a widget or capture open
            // below.
            return
        }
        // Any other intent with a note id counts as a widget open when FROM equals FROM_WIDGET.
        // Otherwise it counts as a capture open, including when FROM is absent.
        Analytics.openFrom(if (intent.getStringExtra(EXTRA_FROM) == FROM_WIDGET) "widget" else "capture")
    }

    override fun onResume() {
        super.onResume()
        // Incremented on every resume and passed into AppHost, so its value changes each time the
        // activity returns to the foreground.
        resumeTick.intValue++
        refreshSetup()
        // refreshGesture reads the overlay permission again, because the user may have granted it
        // in system settings while away. GestureOverlayService.sync then runs with the fresh
        // prefs.
        refreshGesture()
        GestureOverlayService.sync(this)
        Backend.syncIfStale(this)
        // Paired with setForeground(false) in onPause, so Backend sees the foreground flag set
        // only between resume and pause.
        Backend.setForeground(this, true)
        // Объявления — только для тех, кто уже дал согласие.
        if (LegalConsent.isAccepted(this)) Announcements.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        Backend.setForeground(this, false)
        // Called without a consent check, even when onResume skipped Announcements because consent
        // was missing.
        Announcements.onPause()
    }

    private fun refreshGesture() {
        // Every field comes from Prefs or the system at the moment of the call. customZone only
        // records whether a zone is saved, not the zone itself.
        gesture.value = GestureSettings(
            enabled = Prefs.gestureEnabled(this),
            permitted = android.provider.Settings.canDrawOverlays(this),
            mode = Prefs.gestureMode(this),
            showZone = Prefs.gestureShowZone(this),
            replayEnabled = TouchReplayService.isEnabled(),
            zEnabled = Prefs.gestureZ(this),
            vEnabled = Prefs.gestureV(this),
            pEnabled = Prefs.gestureP(this),
            corner = Prefs.gestureCorner(this),
            customZone = Prefs.gestureZone(this) != null,
        )
        // Reported under the key setup_gesture only when the gesture is both enabled and allowed
        // to draw overlays.
        if (gesture.value.enabled && gesture.value.permitted) Analytics.once("setup_gesture", "setup_done", "item" to "gesture")
    }

    internal fun setGesture(settings: GestureSettings) {
        // Every setting is saved first, so the choice is kept even when the overlay permission is
        // missing and the method returns early below.
        Prefs.setGestureEnabled(this, settings.enabled)
        Prefs.setGestureMode(this, settings.mode)
        Prefs.setGestureShowZone(this, settings.showZone)
        Prefs.setGestureZ(this, settings.zEnabled)
        Prefs.setGestureV(this, settings.vEnabled)
        Prefs.setGestureP(this, settings.pEnabled)
        Prefs.setGestureCorner(this, settings.corner)
        // Своей зоны больше нет — забываем сохранённую.
        if (!settings.customZone) Prefs.setGestureZone(this, null)
        // Turning the gesture on without overlay permission opens the system screen for this
        // package and returns. refreshGesture and the service sync then happen in onResume when
        // the user comes back.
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
        // The service is stopped just before sync, so a running instance starts again with the new
        // prefs instead of keeping the old ones.
        GestureOverlayService.sync(this)
    }

    internal fun openReplaySettings() {
        // The flattened component name is passed both as a plain extra and inside a bundle, under
        // the Settings fragment-args keys. This points the accessibility settings screen at
        // TouchReplayService.
        val component = ComponentName(this, TouchReplayService::class.java).flattenToString()
        val fragmentArgs = Bundle().apply { putString(":settings:fragment_args_key", component) }
        startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS).apply {
            putExtra(":settings:fragment_args_key", component)
            putExtra(":settings:show_fragment_args", fragmentArgs)
        })
    }

    private fun refreshSetup() {
        // The manager is needed for isRequestPinAppWidgetSupported, which tells the card whether
        // pinning a widget can be offered at all.
        val manager = AppWidgetManager.getInstance(this)
        // Microphone access is always required. Notifications count only from Android 13
        // (TIRAMISU), where they became a runtime permission, so below 13 the microphone alone
        // decides. Tile requests also need Android 13, matching the check in requestTile.
        // isSamsung compares the manufacturer ignoring case, so "Samsung" and "samsung" both
        // match.
        setup.value = SetupState(
            permissionsGranted = hasPermission(Manifest.permission.RECORD_AUDIO) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    hasPermission(Manifest.permission.POST_NOTIFICATIONS)),
            widgetPlaced = CaptureWidgetProvider.isPlaced(this),
            widgetSupported = manager.isRequestPinAppWidgetSupported,
            tileAdded = Prefs.tileAdded(this),
            tileRequestSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
            isSamsung = Build.MANUFACTURER.equals("samsung", ignoreCase = true),
        )
        // The widget and the tile are each reported under their own setup key whenever this runs
        // with that item present.
        setup.value?.let {
            if (it.widgetPlaced) Analytics.once("setup_widget", "setup_done", "item" to "widget")
            if (it.tileAdded) Analytics.once("setup_tile", "setup_done", "item" to "tile")
        }
    }

    private fun hasPermission(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    internal fun requestPermissions() {
        // NotificationAccess is the only source for both granted and blocked. || binds looser than
        // &&, so "blocked" means not granted and either below Android 13, or already requested
        // with the rationale call returning false. On Android 14, asked and refused with no
        // rationale left, the state is blocked. Never asked, it is not blocked, so the dialog is
        // tried.
        val notificationsGranted = NotificationAccess.enabled(this)
        // Системный диалог уже не покажется: старый Android или отказ без повторного запроса.
        val notificationsBlocked = !notificationsGranted && (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                NotificationAccess.requested(this) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            )
        // The microphone is requested whenever it is missing. Notifications are requested only on
        // Android 13 and up, when not granted and not blocked. Both can go into one system
        // request.
        val required = buildList {
            if (!hasPermission(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationsGranted && !notificationsBlocked) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // An empty list launches nothing. Settings open only when notifications are blocked, so
        // with everything granted the call has no effect.
        if (required.isNotEmpty()) {
            permissions.launch(required.toTypedArray())
        } else {
            // Нечего просить в диалоге и отказ уже стоит — уводим в настройки.
            if (notificationsBlocked) startActivity(NotificationAccess.settingsIntent(this))
        }
    }

    internal fun requestWidget() {
        val provider = ComponentName(this, CaptureWidgetProvider::class.java)
        // No extras and no success callback are passed, so the result is seen only when
        // refreshSetup next runs, for example on resume, through CaptureWidgetProvider.isPlaced.
        AppWidgetManager.getInstance(this).requestPinAppWidget(provider, null, null)
    }

    internal fun requestTile() {
        // Below Android 13 the method returns without any feedback to the user.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // The callback runs on mainExecutor. Both "added" and "already added" mark the tile in
        // Prefs, and every result, including a refusal, recomputes the setup state.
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
        // Saved before the state changes, so the choice survives a restart.
        Prefs.setSetupHidden(this, hidden)
        setupHidden.value = hidden
    }

    internal fun setQuickNotification(enabled: Boolean) {
        Prefs.setQuickNotification(this, enabled)
        quickNotification.value = enabled
        // The idle notification is shown again right away so it follows the new setting.
        CaptureNotification.showIdle(this)
    }

    internal fun openVoice() {
        startActivity(
        // APP: запись открыта из самого приложения.
        Intent(this, VoiceCaptureActivity::class.java).putExtra("ru.tordevik.app.SOURCE", "APP"),
        )
    }

    companion object {
        /**
         * Read by noteIdFrom as a long; a missing value or any value of 0 or below means no note.
         */
        const val EXTRA_HIGHLIGHT_NOTE = "ru.tordevik.app.HIGHLIGHT_NOTE"
        /**
         * readHighlight compares this extra with FROM_REMINDER and FROM_WIDGET; any other value is
         * counted as capture.
         */
        const val EXTRA_FROM = "ru.tordevik.app.FROM"
        /** Открыть задачи: ведёт туда же, куда и openMorning. */
        const val EXTRA_OPEN_TASKS = "ru.tordevik.app.OPEN_TASKS"
        const val FROM_REMINDER = "reminder"
        const val FROM_WIDGET = "widget"
        /**
         * Put into the intent by readHighlight after an open is first counted, and never removed.
         */
        private const val OPEN_TRACKED = "ru.tordevik.app.OPEN_TRACKED"
    }
}

/** Заметка из намерения (deep link с [MainActivity.EXTRA_HIGHLIGHT_NOTE]); null — её нет. */
private fun noteIdFrom(intent: Intent?): Long? =
    intent?.getLongExtra(MainActivity.EXTRA_HIGHLIGHT_NOTE, -1L)?.takeIf { it > 0 }

/**
 * These wrappers only forward to Navigator, giving the callbacks below one place to push, pop or
 * swap the top screen.
 */
internal fun push(navigator: Navigator<Screen>, screen: Screen) = navigator.push(screen)
internal fun back(navigator: Navigator<Screen>) = navigator.back()
internal fun replaceTop(navigator: Navigator<Screen>, screen: Screen) = navigator.replaceTop(screen)

internal fun selectTab(navigator: Navigator<Screen>, tab: Tab) {
    // tab_open is tracked only when the tab really changes, but select runs even for the current
    // tab.
    if (tab != navigator.tab) Analytics.track("tab_open", "tab" to tab.name.lowercase())
    navigator.select(tab)
}

private fun noOpUnit() {}

private fun setSheetFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readHomeTab(state: MutableState<HomeTab>): HomeTab = state.value

private fun deleteNote(snacks: Snacks, note: Note) {
    // detach returns null when there is nothing to detach, and then no snack appears. Otherwise
    // the note leaves the list at once, while its files and chat stay until the snack ends.
    val detached = NotesStore.detach(note.id) ?: return
    // The two callbacks either purge the detached note or put it back through restoreNote; which
    // one runs depends on how the snack ends.
    snacks.show("Заметка удалена", "Отменить", { purgeNoteAndChat(detached) }, { restoreNote(detached) })
}

private fun purgeNoteAndChat(note: Note) {
    NotesStore.purgeFiles(note)
    // The chat is cleared only if no note with this id is in the store by then, so a note restored
    // in the meantime keeps its chat.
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
    // Reported with from "capture", unlike the "settings" source used by the activity's own
    // launcher.
    trackPermission(Manifest.permission.RECORD_AUDIO, granted, "capture")
    // The request is recorded whether or not it was granted.
    Prefs.setMicRequested(context)
    // On a grant the stored action runs, which for startRecording retries the same target. On a
    // denial a snack offers the app settings.
    if (granted) readPendingAction(pendingAfterPermission)?.invoke()
    else snacks.show("Нет доступа к микрофону", "Настройки", onAction = { openAppSettingsUnit(context) })
    // Cleared after the action runs or is dropped, so one grant triggers at most one retry.
    setPendingAction(pendingAfterPermission, null)
}

private fun openAppSettingsUnit(context: Context) { openAppSettings(context) }

private fun startRecording(
    context: Context, recorder: VoiceRecorder, origin: OpenOrigin, snacks: Snacks,
    navigator: Navigator<Screen>, launcher: ManagedActivityResultLauncher<String, Boolean>,
    handler: Handler, pendingAfterPermission: MutableState<(() -> Unit)?>,
    target: RecordTarget, hold: Boolean,
) {
    // The recorder's completion callback is posted to the handler, which AppHost builds on the
    // main looper, before finishRecording touches navigation and snacks.
    fun finish() = handler.post { finishRecording(recorder, navigator, snacks) }
    when (micState(context)) {
        MicState.GRANTED -> {
            try {
                // Any exception from start becomes a snack and the method returns, so no note
                // screen is pushed for a recording that never began.
                recorder.start(target, hold, origin.point) { finish() }
            } catch (_: Exception) {
                snacks.show("Микрофон сейчас недоступен")
                return
            }
            // A new note screen is pushed unless the top is already a Screen.Note with a null id.
            // Recording from Home pushes Note(null, folder, null). Recording again from that blank
            // note pushes nothing more.
            if (target is RecordTarget.NewNote && (navigator.top !is Screen.Note || (navigator.top as Screen.Note).id != null))
                push(navigator, Screen.Note(null, target.folder, null))
        }
        // A lasting denial cannot show the dialog again, so the snack links to the app settings
        // instead.
        MicState.DENIED_FOREVER -> snacks.show("Нет доступа к микрофону", "Настройки", onAction = { openAppSettingsUnit(context) })
        else -> {
            // Any other state stores a retry and asks for the permission; onMicPermissionResult
            // runs the retry when access is granted.
            setPendingAction(pendingAfterPermission) {
                // A retry after a granted permission always passes hold as false.
                startRecording(context, recorder, origin, snacks, navigator, launcher, handler, pendingAfterPermission, target, false)
            }
            launcher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}

internal fun finishRecording(recorder: VoiceRecorder, navigator: Navigator<Screen>, snacks: Snacks) {
    // Returns when nothing is recording, so a second call, for example from the back handler after
    // the recorder's own callback, does nothing.
    if (!recorder.active) return
    // finish returns the target the recording started with, which may be null, together with the
    // result.
    val (target, result) = recorder.finish()
    when (result) {
        is AudioRecorder.Result.Saved -> {
            val folder = if (target is RecordTarget.NewNote) target.folder else null
            // A null target is handled like a new note with no folder.
            val asVoiceNote = target is RecordTarget.NewNote || target == null
            if (asVoiceNote) {
                val note = VoiceFragments.newNote(result.file, result.durationMs, folder)
                val top = navigator.top
                // A blank new-note screen pushed by startRecording is replaced by the saved note,
                // so back does not return to the empty one. From any other top screen the note is
                // pushed.
                if (top is Screen.Note && top.id == null) replaceTop(navigator, Screen.Note(note.id, folder, null))
                else push(navigator, Screen.Note(note.id, folder, null))
            } else if (target is RecordTarget.Existing) {
                // When add returns null the recording is kept anyway: it becomes a new note with
                // no folder, and the snack offers to open it.
                val folded = VoiceFragments.add(target.noteId, result.file, result.durationMs) != null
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

private fun isTourStepDone(context: Context, step: TourStep): Boolean = when (step) {
    // NOTIFY counts as done when notifications are ready for Settings.alarmEvents, and SIGN_IN
    // when the account is not anonymous. Every other step is never reported done by this check.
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

/**
 * Used as NoteActions.open for lists. Those lists may include the tour's demo note, which
 * AppHostScreen appends.
 */
private fun openListedNote(navigator: Navigator<Screen>, note: Note) {
    // A note with id DemoNote.ID is never opened.
    if (note.id != DemoNote.ID) push(navigator, Screen.Note(note.id, null, null))
}

/**
 * Opens the move overlay for a single note; FolderOverlays draws it from folderUi.overlay.
 */
private fun moveNoteToFolder(ui: FolderUi, note: Note) {
    ui.overlay = FolderOverlay.MoveNotes(listOf(note.id))
}

private fun deleteNoteUnit(snacks: Snacks, note: Note) { deleteNote(snacks, note) }

private fun togglePinned(note: Note) {
    // Flips the pinned flag of the stored note inside the update lambda, not of the copy passed
    // in, which may be out of date.
    NotesStore.update(note.id) { it.copy(pinned = !it.pinned) }
}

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
    pendingAfterPermission: MutableState<(() -> Unit)?>,
    target: RecordTarget,
    hold: Boolean,
) {
    startRecording(context, recorder, origin, snacks, navigator, launcher, handler, pendingAfterPermission, target, hold)
}

private fun finishRecordingNow(recorder: VoiceRecorder, navigator: Navigator<Screen>, snacks: Snacks) {
    finishRecording(recorder, navigator, snacks)
}

private fun cancelRecording(recorder: VoiceRecorder) {
    recorder.cancel()
}

private fun openAiChat(navigator: Navigator<Screen>, noteId: Long, prompt: String?) {
    // The prompt becomes screen.quote, which AppHostScreen shows as a quoted prefix in the note
    // chat.
    push(navigator, Screen.AiChat(noteId, prompt))
}

private fun moveNoteToFolder(folderUi: FolderUi, noteId: Long) {
    folderUi.overlay = FolderOverlay.MoveNotes(listOf(noteId))
}

private fun deleteNoteAndBack(navigator: Navigator<Screen>, snacks: Snacks, note: Note) {
    // Goes back first, so the note screen is left before the note is detached and the undo snack
    // is shown.
    back(navigator)
    deleteNote(snacks, note)
}

private fun shareNoteAction(context: Context, note: Note) {
    shareNote(context, note)
}

private fun newNoteInFolder(screen: Screen, navigator: Navigator<Screen>) {
    // The cast throws for any screen other than Screen.Folder; the new note starts in that folder.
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
    pendingAfterPermission: MutableState<(() -> Unit)?>,
) {
    // Same Screen.Folder precondition as newNoteInFolder; recording here always runs in hold
    // mode for a new note in that folder.
    startRecording(
        context,
        recorder,
        origin,
        snacks,
        navigator,
        launcher,
        handler,
        pendingAfterPermission,
        RecordTarget.NewNote((screen as Screen.Folder).name),
        true,
    )
}

private fun sendChat(session: ChatSession, navigator: Navigator<Screen>, question: String) {
    // The chat screen is pushed before sending, so the question lands in the shared session that
    // ChatScreen shows.
    push(navigator, Screen.Chat)
    session.send(question)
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

/** Поднимает экран привязки ИИ-аккаунта. */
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
    // About is pushed from Profile, so two backs leave both screens before the tour restarts from
    // the tab root.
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

private fun deleteNoteFromDetail(note: Note, navigator: Navigator<Screen>) {
    // Unlike deleteNote, this removes the note at once with no undo: the chat is cleared, the note
    // removed, and the screen closed.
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
    // An existing note keeps its title when the new one is blank, while body, due time and pin are
    // replaced as given. A new note needs a Screen.Edit screen for its category, and the cast
    // throws for anything else.
    if (note != null) {
        NotesStore.update(
            note.copy(
                title = title.ifBlank { note.title },
                body = body,
                dueAt = reminderAt,
                pinned = pinned,
            ),
        )
    } else {
        NotesStore.create(title, body, (screen as Screen.Edit).category, reminderAt, pinned = pinned)
    }
    // Both paths return to the previous screen after saving.
    back(navigator)
}

/**
 * Bottom bar layer. AppHostContent composes it only while showBottomBar holds. It fills the screen
 * with a Box that holds FloatingBottom, which gets the same backdrop the screen writes into while
 * the bar is visible.
 */
@Composable
fun AnimatedVisibilityScope.homeBottomBar(
    backdrop: Backdrop?,
    navigator: Navigator<Screen>,
    searchOpen: MutableState<Boolean>,
    tour: Tour,
    context: Context,
    handler: Handler,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    recorder: VoiceRecorder,
    origin: OpenOrigin,
    snacks: Snacks,
    pendingAfterPermission: MutableState<(() -> Unit)?>,
    tasksState: TasksState,
) {
    // The full-size Box gives FloatingBottom the whole screen area to lay the bar out in.
    Box(Modifier.fillMaxSize()) {
        FloatingBottom(backdrop) {
            TabBarHost(navigator, searchOpen, tour, context, handler, launcher, recorder, origin, snacks, pendingAfterPermission, tasksState)
        }
    }
}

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
    pendingAfterPermission: MutableState<(() -> Unit)?>,
    tasks: TasksState,
) {
    // Выбор вкладки идёт через selectTab, чтобы смена вкладки попала в аналитику.
    TabBar(nav.tab, { selectTab(nav, it) }, { searchOpen.value = true }) {
        // The action button depends on the tab. Notes gets a new-note button whose long press
        // records a voice note. Tasks gets a new-task button whose note starts from
        // tasksState.newTaskPreset().
        when (nav.tab) {
            Tab.NOTES -> AccentFab(
                R.drawable.ic_m_add,
                "Новая заметка",
                {
                    // During the DEMO step both the tap and the long press open the demo editor,
                    // and nothing is created.
                    if (tour.step == TourStep.DEMO) tour.openDemoEditor()
                    else nav.push(Screen.Note(null))
                },
                Modifier.tourTarget(tour, TourTarget.PLUS),
                // Долгое нажатие начинает запись голосовой заметки.
                {
                    // The long press records in hold mode for a new note with no folder.
                    if (tour.step == TourStep.DEMO) tour.openDemoEditor()
                    else startRecording(
                        context, recorder, origin, snacks, nav, launcher, handler, pendingAfterPermission,
                        RecordTarget.NewNote(null), true,
                    )
                },
                size = actionSize,
            )
            // The Tasks button has no long-press action.
            Tab.TASKS -> AccentFab(
                R.drawable.ic_m_add,
                "Новая задача",
                { nav.push(Screen.Note(null, preset = tasks.newTaskPreset())) },
                size = actionSize,
            )
        }
    }
}

/**
 * Search overlay layer. The notes are copied from the live list at each composition, and the
 * backdrop is provided again through LocalBackdrop for the overlay's own drawing.
 */
@Composable
private fun AnimatedVisibilityScope.SearchOverlayHost(
    backdrop: Backdrop?,
    index: SnapshotStateList<Note>,
    nav: Navigator<Screen>,
    session: ChatSession,
    searchOpen: MutableState<Boolean>,
) {
    // Оверлей получает ту же подложку через LocalBackdrop.
    CompositionLocalProvider(LocalBackdrop provides backdrop) {
    // Each callback closes the overlay before navigating. onAsk pushes Chat and sends the query
    // into the shared session.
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

/** Переименовывает экраны папки в стеке навигации. */
private fun renameFolder(nav: Navigator<Screen>, old: String, newName: String) {
    // Every Screen.Folder with the old name anywhere in the stack is replaced, so going back
    // returns to the renamed folder.
    nav.replaceAll { screen ->
        if (screen is Screen.Folder && screen.name == old) Screen.Folder(newName) else screen
    }
}

/** Снимает экраны удалённой папки из стека навигации. */
private fun removeFolder(nav: Navigator<Screen>, name: String) =
    nav.removeAll { it is Screen.Folder && it.name == name }

/**
 * Each hint is marked shown in Prefs before its state is cleared, so it stays hidden after a
 * restart as well.
 */
private fun dismissTasksHint(context: Context, visible: MutableState<Boolean>) {
    Prefs.setHintShown(context, "tasks")
    setTasksHintVisible(visible, false)
}

private fun dismissSearchHint(context: Context, visible: MutableState<Boolean>) {
    Prefs.setHintShown(context, "search")
    setSearchHintVisible(visible, false)
}

/**
 * Hides the background dialog and marks it shown before opening the system screen. A user who
 * returns without granting is not asked again.
 */
private fun openBackgroundSettings(context: Context, hintVisible: MutableState<Boolean>) {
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
    // Names come from AnnouncementHost. "tasks" switches the tab, which resets to that tab's
    // stack, while the other names push a screen over the current one.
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
    // Title "Milk" with body "Milk" gives just "Milk", a blank title gives only the body, and
    // otherwise title and body are joined by a blank line.
    val text = listOf(note.title, body)
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString("\n\n")
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    // ACTION_SEND is wrapped in a chooser, so the user picks the target app each time.
    context.startActivity(Intent.createChooser(intent, "Поделиться заметкой"))
}

/** Откуда открыт экран. */
private const val FROM_FOLDER = "folder"
/**
 * These labels are the from values of note_open, folder_open and screen_open. hintOf picks one
 * when the opener left no hint.
 */
private const val FROM_CHAT = "chat"
private const val FROM_SEARCH = "search"
private const val FROM_TASKS = "tasks"
private const val FROM_BOARD = "board"
private const val FROM_SETTINGS = "settings"
private const val FROM_OTHER = "other"

/**
 * Reports screen opens to Analytics. Only forward moves count, for example a push within a tab or
 * a tab switch the opener announced. The source is the opener's hint or, failing that, a label
 * derived from the previous screen.
 */
@Composable
private fun TrackScreens(navigator: Navigator<Screen>) {
    // The application context is taken for RevisitStore, so the effect holds nothing tied to the
    // activity.
    val appContext = LocalContext.current.applicationContext
    // Across recompositions, slot 0 holds the previous screen, slot 1 the previous stack depth and
    // slot 2 the previous tab; all start as null.
    val prev = remember { arrayOfNulls<Any>(3) }
    val entry = navigator.current
    // Keyed by the destination key, so the body runs once for each change of the current entry.
    LaunchedEffect(entry.key) {
        val current = entry.screen
        val prevScreen = prev[0] as? Screen
        // On the first run slot 2 is null, so it never counts as a tab change. Within a tab a move
        // is forward only when the depth grew, for example 1 to 2 on a push but not 2 to 1 on a
        // back. The first run compares against 0, so it always counts.
        val tabChanged = prev[2] != null && prev[2] != navigator.tab
        // при смене вкладки открытие считается, только если его заявил открывающий
        val opensForward = if (tabChanged) {
            Analytics.hasOpenHint()
        } else {
            (prev[1] as? Int ?: 0) < navigator.depth
        }
        // The stored values are updated before the early return, so a back step also becomes the
        // baseline for the next comparison.
        prev[0] = current
        prev[1] = navigator.depth
        prev[2] = navigator.tab
        // The current screen's simple class name is set even for backward moves that send no
        // event.
        Analytics.screen = current::class.simpleName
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
                    // Records the open by the note's uuid in RevisitStore, alongside the note_open
                    // event.
                    RevisitStore.markOpened(appContext!!, note.uuid)
                }
            }
            is Screen.Folder -> Analytics.track("folder_open", "from" to opened)
            else -> {
                // Screens missing from SCREEN_NAMES, such as Home, Tasks or Upcoming, send no
                // screen_open.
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
    // Maps the screen left behind to a source label. Any Note screen gives "note", and anything
    // not listed gives FROM_OTHER.
    prev == Screen.Home -> FROM_BOARD
    prev == Screen.Tasks -> FROM_TASKS
    prev is Screen.Folder || prev == Screen.AllFolders -> FROM_FOLDER
    prev == Screen.Chat || prev is Screen.AiChat -> FROM_CHAT
    prev == Screen.Profile -> FROM_SETTINGS
    prev is Screen.Note -> "note"
    else -> FROM_OTHER
}

/**
 * Shared by the activity's settings launcher and the capture microphone launcher, which pass
 * different from values.
 */
internal fun trackPermission(perm: String, granted: Boolean, from: String) {
    // Any permission other than the microphone and notifications returns without tracking.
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

private fun setHomeTab(tab: MutableState<HomeTab>, value: HomeTab) { tab.value = value }
private fun setPendingAction(state: MutableState<(() -> Unit)?>, value: (() -> Unit)?) { state.value = value }
private fun setTasksHintVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setSearchHintVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setBackgroundHintVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }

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
internal fun tabRoot(tab: Tab): Screen = when (tab) {
    // NOTES maps to Home and TASKS to Tasks. navigate uses this mapping to recognise a tab root.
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
    settingsGestureScreen: @Composable (onBack: () -> Unit) -> Unit = {},
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Snacks is built once on the composition's coroutine scope and the SnackbarHostState that
    // DsSnackbarHost shows.
    val snacks = remember { Snacks(scope, snackbarHostState) }
    val holder = rememberSaveableStateHolder()
    // Стартовый экран задают initialReview / initialUpcoming / initialPrompt.
    val navigator = remember {
        // The navigator gets tabRoot to build tab roots, plus holder::removeState from the same
        // holder that keys each destination in destinationEntry.
        Navigator<Screen>(::tabRoot, holder::removeState).also {
            // Only one start action applies: review first, then the Tasks tab, then a blank new
            // note.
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
        navigator.back()
    }
    TrackScreens(navigator)
    // Visibility of the search overlay. It is passed on as chatOpen to AppHostContent and as
    // searchOpen to the tab bar.
    val overlayOpen = remember { mutableStateOf(false) }
    val tour = remember {
        // A step is skipped only when it is already done (notifications ready, signed in).
        Tour(context) { step -> isTourStepDone(context, step) }
    }
    // Место тура: доска, задачи, заметка, чат или прочее (в том числе при открытом оверлее).
    val tourPlace = when {
        // Order matters: an open overlay wins over any screen, and tab roots are checked before
        // the type of the top screen.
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
        // onboardedAt must lie in [1, AppStart.at): a value of 0 is excluded, and so is a time at
        // or after AppStart.at. The dialog also needs no earlier display and
        // BackgroundAccess.needsHelp.
        val justOnboarded = Prefs.onboardedAt(context) in 1L until AppStart.at
        mutableStateOf(
            justOnboarded &&
                !Prefs.hintShown(context, "background") &&
                BackgroundAccess.needsHelp(context)
        )
    }
    // Тап по корню «Задач» прокручивает список наверх.
    val tasksState = remember { TasksState() }
    // Keyed by the Tasks root tap count. The effect also runs on the first composition, which is
    // why the count must be above zero.
    LaunchedEffect(navigator.rootTaps[Tab.TASKS]) {
        if ((navigator.rootTaps[Tab.TASKS] ?: 0) > 0) tasksState.requestScrollToTop()
    }
    // One shared chat session for search questions and the Chat screen. Note chats get their own
    // session in AppHostScreen.
    val session = remember { ChatSession(context.applicationContext, scope) }
    val homeTab = remember { mutableStateOf(HomeTab.ALL) }
    val notes = NotesStore.notes
    // FolderUi is shared: noteActions, the folder screens and FolderOverlays all read or write its
    // overlay.
    val folderUi = remember { FolderUi() }
    // Holds the point that new screens grow from through growFrom and that recordings start at.
    val openOrigin = remember { OpenOrigin() }
    // Напоминание открыло заметку. Заметка недоступна (удалена) — не открываем.
    LaunchedEffect(highlightId) {
        // The note is pushed only if it still exists. Either way onHighlightShown clears the id in
        // the activity, so the effect does not open the note again.
        if (highlightId != null && NotesStore.getById(highlightId) != null) {
            push(Screen.Note(highlightId))
        }
        if (highlightId != null) onHighlightShown()
    }
    val recorder = remember { VoiceRecorder(context) }
    // Main-looper handler that startRecording uses to post finishRecording.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Действие, ждущее разрешения на микрофон.
    val pendingAfterPermission = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Microphone prompt for the recording callbacks; its result runs the stored pending action
    // through onMicPermissionResult.
    val launchMic = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted: Boolean -> onMicPermissionResult(context, snacks, pendingAfterPermission, granted) },
    )
    // Пока идёт запись, «назад» останавливает её.
    BackHandler(enabled = recorder.active) {
        // Composed after the navigation BackHandler, so while recording it takes precedence and
        // back saves the recording instead of leaving the screen.
        finishRecording(recorder, navigator, snacks)
    }
    val noteActions = remember {
        // Remembered once. The lambdas capture navigator, folderUi and snacks, which are
        // themselves remembered, so the captured objects stay the ones in use.
        NoteActions(
            open = { note -> openListedNote(navigator, note) },
            moveToFolder = { note -> moveNoteToFolder(folderUi, note) },
            delete = { note -> deleteNote(snacks, note) },
            togglePin = { note -> togglePinned(note) },
        )
    }
    val taskActions = remember {
        TaskActions(
            open = { note -> push(Screen.Note(note.id)) },
        )
    }
    // Snacks and the tour are provided as composition locals to every screen and overlay below.
    CompositionLocalProvider(
        LocalSnacks provides snacks,
        LocalTour provides tour,
    ) {
        AppHostContent(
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
            pendingAfterPermission,
            homeTab,
            scope,
            tasksHint,
            searchHint,
            backgroundHint,
        )
    }
}

/** Заметка из листа папки: открывается поверх текущего экрана, с папкой для новой записи. */
private fun openFolderNote(navigator: Navigator<Screen>, folder: String, noteId: Long) {
    // The folder travels with the note id into Screen.Note.
    push(navigator, Screen.Note(noteId, folder))
}

/**
 * Переход по просьбе тура: корень вкладки выбирает вкладку (стек сворачивается к корню),
 * любой другой экран кладётся поверх.
 */
private fun Navigator<Screen>.navigate(screen: Screen) {
    // Screen.Home matches Tab.NOTES, so open(NOTES, Home) is called; Screen.Profile matches no
    // root and is pushed.
    val tab = Tab.entries.firstOrNull { tabRoot(it) == screen }
    if (tab != null) open(tab, screen) else push(screen)
}

/** Тур пропущен: Tour уже закрыт, хост возвращает на доску. */
private fun skipTour(navigator: Navigator<Screen>) = navigator.navigate(Screen.Home)

/** Тур пройден до конца: тоже на доску, к своим заметкам. */
private fun finishTour(navigator: Navigator<Screen>) = navigator.navigate(Screen.Home)

// Content of the app host: current screen, bottom bar, chat overlay, folder overlays,
// onboarding tour and coaches, background-work dialog, snackbars and announcements.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppHostContent(
    navigator: Navigator<Screen>,
    density: Density,
    chatOpen: MutableState<Boolean>,
    origin: OpenOrigin,
    recorder: VoiceRecorder,
    snacks: Snacks,
    folderUi: FolderUi,
    notes: SnapshotStateList<Note>,
    tour: Tour,
    tourPlace: TourPlace,
    captureControls: CaptureControls,
    context: Context,
    snackbarHostState: SnackbarHostState,
    saveableStateHolder: SaveableStateHolder,
    noteActions: NoteActions,
    homeTopSlot: @Composable () -> Unit,
    tasksState: TasksState,
    taskActions: TaskActions,
    chatSession: ChatSession,
    handler: Handler,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    settingsGestureScreen: @Composable (onBack: () -> Unit) -> Unit,
    onMic: () -> Unit,
    pendingAfterPermission: MutableState<(() -> Unit)?>,
    homeTab: MutableState<HomeTab>,
    scope: CoroutineScope,
    tasksCoachPending: MutableState<Boolean>,
    chatCoachPending: MutableState<Boolean>,
    backgroundAskPending: MutableState<Boolean>,
) {
    // The bottom bar is shown only at a tab root, with the chat closed and the keyboard hidden.
    val showBottomBar = if (navigator.atTabRoot && !chatOpen.value) {
        !WindowInsets.isImeVisible
    } else {
        false
    }
    // The screen writes into the backdrop only while the bar or the overlay shows. FloatingBottom
    // and, through LocalBackdrop, SearchOverlay read from it.
    val backdrop = rememberBackdrop()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = Ds.colors.background)
            .pointerInput(Unit, AppHostPointerHandler(density, origin, recorder, snacks, navigator)),
    ) {
        // A transition runs only when destinationKey changes, so destinations with the same key swap
        // content without animating.
        AnimatedContent(
            targetState = navigator.current,
            // The screen is a backdrop source only while something is drawn over it.
            modifier = Modifier.fillMaxSize()
                .then(if (!showBottomBar && !chatOpen.value) Modifier else Modifier.backdropSource(backdrop)),
            transitionSpec = { contentTransformFor(navigator, this) },
            label = "screen",
            contentKey = { destinationKey(it) },
        ) { destination ->
            destinationEntry(
                saveableStateHolder, tour, notes, folderUi, noteActions, navigator, homeTopSlot, tasksState,
                taskActions, chatSession, recorder, context, handler, permissionLauncher, origin, this,
                captureControls, settingsGestureScreen, onMic, snacks, pendingAfterPermission, homeTab, scope, destination,
            )
        }
        // The bar and the search overlay both fade in and out over 150 ms.
        AnimatedVisibility(
            visible = showBottomBar,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(150)),
        ) {
            homeBottomBar(
                backdrop, navigator, chatOpen, tour, context, handler, permissionLauncher, recorder, origin,
                snacks, pendingAfterPermission, tasksState,
            )
        }
        AnimatedVisibility(
            visible = chatOpen.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(150)),
            exit = fadeOut(tween(150)),
        ) {
            SearchOverlayHost(backdrop, notes, navigator, chatSession, chatOpen)
        }
        // A plain copy of the notes list is passed here, and reading it subscribes this host to
        // changes in the list.
        FolderOverlays(
            folderUi,
            notes.toList(),
            { openFolder(navigator, it) },
            { folder, noteId -> openFolderNote(navigator, folder, noteId) },
            { old, newName -> renameFolder(navigator, old, newName) },
            { name -> removeFolder(navigator, name) },
        )
        // While the tour is active, neither the coaches nor the background dialog are composed.
        // TourLayer gets navigator::navigate plus skip and finish callbacks that both lead back to
        // Home.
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
            // The tasks coach shows only at the Tasks root and wins over the chat coach, which
            // needs the overlay open, so at most one coach shows at a time.
            if (tasksCoachPending.value && tourPlace == TourPlace.TASKS) {
                Coach(
                    title = null,
                    text = "Здесь все дела из заметок — списком, на неделю или месяц. Отметить сделанное можно прямо тут.",
                    // No skip action, so the bubble has no skip button.
                    actions = CoachActions(primary = "Понятно", onPrimary = { dismissTasksHint(context, tasksCoachPending) }),
                    at = BubbleAt.BOTTOM,
                )
            } else if (chatCoachPending.value && chatOpen.value) {
                Coach(
                    title = "Спроси tordevik",
                    text = "Напиши вопрос своими словами — ассистент ответит по твоим заметкам со ссылками на них.",
                    actions = CoachActions(primary = "Понятно", onPrimary = { dismissSearchHint(context, chatCoachPending) }),
                    at = BubbleAt.TOP,
                )
            }
            // The background dialog does not depend on the coaches and can appear together with
            // one.
            if (backgroundAskPending.value) {
                // Confirm opens the background settings and "Позже" only hides the dialog. Both
                // mark the hint shown in Prefs.
                DsDialog(
                    "Разреши tordevik работать в фоне",
                    "Иначе телефон может закрыть tordevik — и напоминание придёт с опозданием или не придёт вовсе.",
                    "Разрешить",
                    { openBackgroundSettings(context, backgroundAskPending) },
                    { dismissBackgroundHint(context, backgroundAskPending) },
                    false,
                    "Позже",
                )
            }
        }
        // Snackbars sit 84 dp above the navigation bar and move up with the keyboard.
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
        // Outside the tour the announcement host is always composed. During the tour it is
        // composed only for a blocking announcement, and any section it opens goes through
        // openSection.
        if (!tour.active || (announcement != null && announcement.blocking)) {
            AnnouncementHost { openSection(navigator, it) }
        }
    }
}

/**
 * Used as contentKey, so AnimatedContent only animates when this key changes.
 */
private fun destinationKey(destination: Destination<Screen>) = destination.key

/**
 * Переход между экранами: при смене корня (часть ключа до «/») — без анимации,
 * внутри одного корня — короткий кросс-фейд.
 */
private fun contentTransformFor(
    navigator: Navigator<Screen>,
    transitionScope: AnimatedContentTransitionScope<Destination<Screen>>
): ContentTransform {
    // substringBefore returns the whole key when there is no '/'. Keys "a/1" and "a/2" share the
    // root "a" and fade, while "a" against "b" switch with no animation.
    val crossRoot = transitionScope.initialState.key.substringBefore('/') !=
        transitionScope.targetState.key.substringBefore('/')
    return if (crossRoot) {
        EnterTransition.None togetherWith ExitTransition.None
    } else {
        // Within one root both screens fade over 200 ms at the same time.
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
    navigator: Navigator<Screen>,
    homeContent: @Composable () -> Unit,
    tasksState: TasksState,
    taskActions: TaskActions,
    session: ChatSession,
    recorder: VoiceRecorder,
    context: Context,
    handler: Handler,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    origin: OpenOrigin,
    transitionScope: AnimatedContentScope,
    captureControls: CaptureControls,
    gestureSettingsContent: @Composable (onBack: () -> Unit) -> Unit,
    onMenu: () -> Unit,
    snacks: Snacks,
    recordState: MutableState<(() -> Unit)?>,
    homeTabState: MutableState<HomeTab>,
    scope: CoroutineScope,
    dest: Destination<Screen>
) {
    // Saved state is kept per destination key, so returning to the same key brings back the same
    // saved state.
    holder.SaveableStateProvider(dest.key) {
        AppHostScreen(
            dest, tour, list, ui, actions, navigator, homeContent, tasksState,
            taskActions, session, recorder, context, handler, launcher,
            origin, transitionScope, captureControls, gestureSettingsContent, onMenu, snacks,
            recordState, homeTabState, scope
        )
    }
}

/** «Выполнено» в подробном виде: заметка отмечается сделанной, экран закрывается. */
private fun completeNoteFromDetail(note: Note, navigator: Navigator<Screen>) {
    // Marks the stored note done inside the update lambda, then closes the detail screen.
    NotesStore.update(note.id) { it.copy(done = true) }
    back(navigator)
}

// Выбирает экран для текущего пункта навигации.
@Composable
private fun AppHostScreen(
    destination: Destination<Screen>,
    tour: Tour,
    notes: SnapshotStateList<Note>,
    folderUi: FolderUi,
    noteActions: NoteActions,
    navigator: Navigator<Screen>,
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
    recordState: MutableState<(() -> Unit)?>,
    homeTabState: MutableState<HomeTab>,
    coroutineScope: CoroutineScope,
) {
    when (val screen = destination.screen) {
        // While the tour holds a demo note, it is appended after the real notes; otherwise the
        // list is only the real notes.
        Screen.Home -> HomeScreen(
            tour.demo?.let { notes.toList() + it } ?: notes.toList(),
            folderUi,
            noteActions,
            { name -> openFolder(navigator, name) },
            { openAllFolders(navigator) },
            onSettings = { openProfile(navigator) },
            navigator.rootTaps[Tab.NOTES] ?: 0,
            homeContent,
        )

        Screen.Tasks -> TasksScreen(
            tour.demo?.let { notes.toList() + it } ?: notes.toList(),
            tasksState,
            taskActions,
            { openProfileFromMenu(navigator) },
        )

        // The Chat screen shows the shared session that the search overlay and folder screens send
        // into.
        Screen.Chat -> ChatScreen(
            chatSession,
            navigator::back,
            { note -> openNote(navigator, note) },
        )

        is Screen.Note -> NoteScreen(
            screen.id,
            screen.folder,
            screen.preset,
            voiceRecorder,
            { closeRecorder(voiceRecorder, navigator, snacks) },
            { target, hold ->
                startRecordingTarget(
                    context, voiceRecorder, origin, snacks, navigator, launcher, handler, recordState,
                    target, hold,
                )
            },
            { finishRecordingNow(voiceRecorder, navigator, snacks) },
            { cancelRecording(voiceRecorder) },
            { id, quote -> openAiChat(navigator, id, quote) },
            { id -> moveNoteToFolder(folderUi, id) },
            { note -> deleteNoteAndBack(navigator, snacks, note) },
            { note -> shareNote(context, note) },
            Modifier.growFrom(origin.point, scope),
        )

        is Screen.Folder -> FolderScreen(
            screen.name,
            notes.toList(),
            folderUi,
            noteActions,
            navigator::back,
            { newNoteInFolder(screen, navigator) },
            {
                // Recording from a folder always runs in hold mode for a new note in that folder.
                recordNoteInFolder(
                    screen, context, voiceRecorder, origin, snacks, navigator, launcher, handler, recordState,
                )
            },
            { text -> sendChat(chatSession, navigator, text) },
        )

        Screen.AllFolders -> AllFoldersScreen(
            notes.toList(),
            folderUi,
            navigator::back,
            { name -> openFolderFromList(navigator, name) },
        )

        Screen.Profile -> ProfileScreen(
            notes.toList(),
            captureControls,
            onOpenCapture = { openCaptureSettings(navigator) },
            onOpenReminders = { openReminderSettings(navigator) },
            onOpenAiConnect = { openAiConnect(navigator) },
            onOpenAbout = { openAbout(navigator) },
            onBack = navigator::back,
        )

        Screen.CaptureSettings -> CaptureSettingsScreen(
            captureControls,
            { openGestureSettings(navigator) },
            navigator::back,
        )

        Screen.About -> AboutScreen(
            { restartTour(tour, navigator) },
            navigator::back,
        )

        Screen.ReminderSettings -> ReminderSettingsScreen(navigator::back)

        // The gesture settings content comes from the activity, which owns the overlay permission
        // and the service restart.
        Screen.GestureSettings -> gestureSettingsContent(navigator::back)

        Screen.AiConnect -> AiConnectScreen(navigator::back)

        Screen.LegacyHome -> LegacyHomeScreen(
            notes.toList(),
            homeTabState.value,
            { tab -> homeTabState.value = tab },
            { note -> openDetailFromList(navigator, note) },
            { category -> newEditNote(navigator, category) },
            onMenu,
            navigator::back,
            { openUpcoming(navigator) },
            { openWeeklyDigest(navigator) },
        )

        is Screen.Detail -> {
            // A detail for a note no longer in the store pops itself from a LaunchedEffect,
            // keeping navigation out of the composition pass.
            val note = NotesStore.getById(screen.id)
            if (note == null) {
                LaunchedEffect(Unit) { navigator.back() }
            } else {
                NoteDetailScreen(
                    note,
                    notes.toList(),
                    navigator::back,
                    { editNote(note, navigator) },
                    { completeNoteFromDetail(note, navigator) },
                    { deleteNoteFromDetail(note, navigator) },
                    { other -> openDetail(navigator, other) },
                    Modifier.growFrom(origin.point, scope),
                )
            }
        }

        is Screen.AiChat -> {
            // Same rule as Detail: a missing note pops the screen from an effect.
            val chatNote = NotesStore.getById(screen.id)
            if (chatNote == null) {
                LaunchedEffect(Unit) { navigator.back() }
            } else {
                // Отдельная сессия чата на каждую заметку.
                val noteSession = remember(screen.id) {
                    // remember keyed by the note id gives each note its own ChatThread.OfNote
                    // session, created again only when the id changes.
                    ChatSession(
                        context.applicationContext,
                        coroutineScope,
                        ChatThread.OfNote(screen.id),
                    )
                }
                // A quote "  milk " becomes «milk» followed by a dash and a space before the
                // question. A null or blank quote gives an empty prefix.
                ChatScreen(
                    noteSession,
                    navigator::back,
                    { note -> openNote(navigator, note) },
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
            { note -> openNoteFromList(navigator, note) },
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
            // existing is null both for a new note and for an id that is no longer stored. In both
            // cases saving creates a new note through NotesStore.create.
            val existing = screen.id?.let { NotesStore.getById(it) }
            NoteEditScreen(
                existing,
                screen.category,
                { title, body, reminderAt, pinned ->
                    saveNote(existing, screen, navigator, title, body, reminderAt, pinned)
                },
                navigator::back,
            )
        }
    }
}
