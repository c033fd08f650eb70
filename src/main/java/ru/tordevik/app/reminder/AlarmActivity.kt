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
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.ui.theme.TordevikTheme

/** Полноэкранный экран уведомления — поверх блокировки экрана. */
class AlarmActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        // A weak reference lets close() finish this screen without keeping a destroyed activity
        // alive.
        current = WeakReference(this)
        Settings.init(this)

        val title = intent.getStringExtra("title")?.takeIf { it.isNotBlank() } ?: "Пора"
        val label = intent.getStringExtra("label")
        val dueAt = intent.getLongExtra("dueAt", 0L)
        val id = intent.getLongExtra("id", 0L)
        // Done is offered only for tasks with a positive id, because 0 means the extra was absent.
        val isTask = intent.getStringExtra("category") == "TASK" && id > 0

        NotesStore.init(this)
        // Picks the first trimmed, non-empty note title or body that differs from the shown title,
        // capped at 280 chars. It is null when no note has this id.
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
                    body = body,
                    onDone = if (isTask) ({ act("ru.tordevik.app.REMINDER_DONE") }) else null,
                    onSnooze = { act("ru.tordevik.app.REMINDER_SNOOZE") },
                    onDismiss = { act("ru.tordevik.app.REMINDER_DISMISS") },
                    onOpen = if (id > 0) ({ open(id) }) else null,
                )
            }
        }

        // Closes the screen after 10 minutes (600,000 ms). The coroutine is cancelled if the
        // activity finishes first.
        lifecycleScope.launch {
            delay(10 * 60_000L)
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent comes before recreate so the rebuilt screen reads the new alarm's extras.
        setIntent(intent)
        recreate()
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here. A newer alarm screen may already have
        // replaced it.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    private fun act(action: String) {
        val id = intent.getIntExtra("notif", 0)
        getSystemService(NotificationManager::class.java).cancel(id)
        TordevikVibe.stopAlarm(this)
        sendBroadcast(Intent(this, ReminderReceiver::class.java).apply {
            this.action = action
            // All extras of the alarm intent are forwarded, so the receiver sees id, category and
            // the notif id.
            putExtras(intent)
            addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        })
        finish()
    }

    private fun open(id: Long) {
        fun go() {
            startActivity(ReminderReceiver.openIntent(this, id, intent))
            // Set before act() so the forwarded extras carry the flag.
            intent.putExtra("opened", true)
            act("ru.tordevik.app.REMINDER_DISMISS")
        }
        val km = getSystemService(KeyguardManager::class.java)
        // When locked, the note opens only after the keyguard is dismissed. If dismissal fails or
        // is cancelled, nothing happens and the alarm stays.
        if (km != null && km.isKeyguardLocked)
            km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = go()
            })
        else go()
    }

    private fun showOverLockScreen() {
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
        // Applied on every API level, unlike the lock-screen flags above.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        private var current: WeakReference<Activity>? = null
        private val timeFmt = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault())

        /** Closes the currently shown alarm screen, if any. */
        fun close() {
            current?.get()?.finish()
            current = null
        }
    }
}
