/*
 * Shows a full-screen alarm over the lock screen and routes the user's choice back to
 * ReminderReceiver. onCreate reads the reminder from the launching intent's extras, looks up the
 * note's text in NotesStore and renders AlarmScreen. Each button calls act, which cancels the
 * notification, stops the alarm vibration, rebroadcasts the original extras under an action
 * string, and closes the screen. A companion-held weak reference lets close() finish whichever
 * instance is showing. The screen also finishes itself after ReminderReceiver.ALARM_RING_MS.
 * BackHandler swallows the back gesture. AlarmScreen and AlarmButton are stateless composables, so
 * the same layout can be drawn without the activity.
 */
package ru.tordevik.app.reminder

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.ui.theme.Ds
import ru.tordevik.app.ui.theme.TordevikTheme

/** Полноэкранный экран уведомления — поверх блокировки экрана. */
class AlarmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        // Set before any early exit, so close() can reach this instance; the weak reference keeps
        // the companion from holding a destroyed activity.
        current = WeakReference(this)
        Settings.init(this)

        // A missing or blank title falls back to "Пора".
        val title = intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: "Пора"
        val label = intent.getStringExtra("label")
        val dueAt = intent.getLongExtra("dueAt", 0L)
        val id = intent.getLongExtra("id", 0L)
        // Only a note with a positive id and category "TASK" gets the "Сделано" button.
        val isTask = intent.getStringExtra("category") == "TASK" && id > 0

        NotesStore.init(this)
        // Details come from the note's trimmed title, then its trimmed body: the first one that is
        // not empty and differs from the alarm title, cut to 280 characters. For example, with
        // alarm title "Купить", note title "Купить" and body "молоко", details become "молоко".
        val body = NotesStore.getById(id)
            ?.let { listOf(it.title, it.body).map(String::trim) }
            ?.firstOrNull { it.isNotEmpty() && it != title }
            ?.take(280)

        setContent {
            TordevikTheme(Settings.darkTheme) {
                // Back is swallowed: the alarm must be answered with one of the buttons
                BackHandler {}
                AlarmScreen(
                    title = title,
                    time = timeFmt.format(Instant.ofEpochMilli(if (dueAt > 0) dueAt else System.currentTimeMillis())),
                    label = label,
                    details = body,
                    onDone = if (isTask) ({ act("ru.tordevik.app.REMINDER_DONE") }) else null,
                    onSnooze = { act("ru.tordevik.app.REMINDER_SNOOZE") },
                    onDismiss = { act("ru.tordevik.app.REMINDER_DISMISS") },
                    onOpen = if (id > 0) ({ open(id) }) else null,
                )
            }
        }

        // The scope is tied to the activity, so the timer is cancelled when the screen is
        // destroyed first.
        lifecycleScope.launch {
            delay(ReminderReceiver.ALARM_RING_MS)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come before recreate, or the rebuilt screen would read the old extras
        // through getIntent.
        setIntent(intent)
        recreate()
    }

    override fun onDestroy() {
        // Clears the shared reference only if it still points here, so a reference set by another
        // instance is not wiped.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    private fun act(action: String) {
        // The "notif" extra is the notification id. When it is absent, 0 is cancelled.
        val id = intent.getIntExtra("notif", 0)
        getSystemService(NotificationManager::class.java).cancel(id)
        TordevikVibe.stopAlarm(this)
        sendBroadcast(Intent(this, ReminderReceiver::class.java).apply {
            this.action = action
            // All original extras travel with the action, so the receiver can tell which reminder
            // was answered.
            putExtras(intent)
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        })
        finish()
    }

    /**
     * Opens the note only after the lock screen is gone. If dismissal fails or is cancelled, go
     * never runs and the alarm stays up.
     */
    private fun open(id: Long) {
        fun go() {
            startActivity(ReminderReceiver.openIntent(this, id, intent))
            // Must come before act, because act copies the extras into the broadcast, which is how
            // the receiver sees "opened".
            intent.putExtra("opened", true)
            act("ru.tordevik.app.REMINDER_DISMISS")
        }
        val km = getSystemService(KeyguardManager::class.java)
        if (km != null && km.isKeyguardLocked)
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = go()
            })
        else go()
    }

    private fun showOverLockScreen() {
        // API 27 and later use the activity methods. Older releases get the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Keeps the display lit for as long as the alarm is showing, on every API level.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        private var current: WeakReference<Activity>? = null
        /**
         * The zone is captured once, when the companion is initialised, so later zone changes are
         * not picked up.
         */
        private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault())

        /** Closes the currently shown alarm screen, if any. */
        fun close() {
            current?.get()?.finish()
            current = null
        }
    }
}

/**
 * The alarm surface: time, title, optional label and details, and the action buttons.
 */
@Composable
fun AlarmScreen(
    title: String,
    time: String,
    label: String?,
    // Optional extra text, shown centered and cut to five lines.
    details: String? = null,
    // When null, no "Сделано" button is shown and dismiss takes the solid accent.
    onDone: (() -> Unit)?,
    onSnooze: () -> Unit,
    onDismiss: () -> Unit,
    onOpen: (() -> Unit)?,
    // When false, a fixed vertical padding replaces the system bar insets.
    systemInsets: Boolean = true,
) {
    // The two weighted spacers (1 and 1.3) split the free height, placing the time and title block
    // a little above centre.
    Column(
        Modifier
            .fillMaxSize()
            .background(Ds.colors.background)
            .then(
                if (systemInsets) Modifier.statusBarsPadding().navigationBarsPadding()
                else Modifier.padding(vertical = 24.dp),
            )
            .padding(horizontal = 24.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Будильник",
            style = Ds.type.footnoteStrong,
            color = Ds.colors.accent,
        )
        Spacer(Modifier.weight(1f))
        Text(
            time,
            style = Ds.type.largeTitle.copy(fontSize = 64.sp, lineHeight = 72.sp),
            color = Ds.colors.title,
        )
        Spacer(Modifier.height(16.dp))
        Text(
            title,
            style = Ds.type.title1,
            color = Ds.colors.title,
            textAlign = TextAlign.Center,
        )
        if (!label.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(label, style = Ds.type.body, color = Ds.colors.muted, textAlign = TextAlign.Center)
        }
        if (!details.isNullOrBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(
                details,
                style = Ds.type.body,
                color = Ds.colors.labelSecondary,
                textAlign = TextAlign.Center,
                maxLines = 5,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.weight(1.3f))
        // Buttons top to bottom: optional done, snooze, dismiss, optional open note.
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            if (onDone != null) {
                AlarmButton("Сделано", Ds.colors.accent, Color.White, onClick = onDone)
            }
            AlarmButton("Через 10 мин", Ds.colors.group, Ds.colors.title, onClick = onSnooze)
            // Dismiss takes the solid accent only when there is no "Сделано" button.
            val closeBg = if (onDone == null) Ds.colors.accent else Ds.colors.group
            val closeFg = if (onDone == null) Color.White else Ds.colors.title
            AlarmButton("Выключить", closeBg, closeFg, onClick = onDismiss)
            if (onOpen != null) {
                AlarmButton("Открыть заметку", Ds.colors.group, Ds.colors.accent, onClick = onOpen)
            }
        }
    }
}

/**
 * A full-width, 56 dp tall rounded tile. The whole tile is the click target.
 */
@Composable
private fun AlarmButton(text: String, bg: Color, fg: Color, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = Ds.type.button, color = fg)
    }
}
