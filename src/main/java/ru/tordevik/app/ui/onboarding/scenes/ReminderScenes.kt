/*
 * Three onboarding scenes compare how a reminder reaches a locked phone: as a notification, as a
 * full-screen alarm, or not at all. Each scene reads a time t in milliseconds from sceneTime and
 * turns it into fade factors with span or window. It then draws inside Device over LockScreen and
 * ends with Blackout.
 */
package ru.tordevik.app.ui.onboarding.scenes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.sin
import ru.tordevik.app.R
import ru.tordevik.app.reminder.AlarmScreen
import ru.tordevik.app.ui.design.DsIcon

/**
 * The notification and alarm scenes share this title, so both show the same task.
 */
private const val TITLE = "Позвонить в деканат"

/** Уведомление-напоминание приходит на заблокированный экран. */
@Composable
fun NotifyReminderScene(modifier: Modifier = Modifier) {
    val t = sceneTime(5200, "notify-reminder")
    Device("Напоминание приходит уведомлением на экран блокировки.", modifier) {
        // The clock switches at 1400 ms, 200 ms before the reminder starts to appear.
        LockScreen(if (t < 1400f) "9:59" else "10:00") {
            // notify rises over 1600–2000 ms and fades the card in while sliding it down from 30
            // dp above; at 0.5 it sits 15 dp up.
            val notify = span(t, 1_600, 2_000)
            if (notify > 0f) Box(
                Modifier.alpha(notify)
                    .graphicsLayer { translationY = (-30).dp.toPx() * (1f - notify) },
                contentAlignment = Alignment.TopStart,
            ) {
                SysNotification(TITLE, "Задача в 10:00", null, listOf("Отложить 1 ч", "Выполнено"), null)
            }
        }
        // Takes the larger of the 0–300 ms ramp and the last-300 ms ramp, so both ends of the 5200
        // ms run are covered.
        Blackout(max(1f - span(t, 0, 300), span(t, 5200 - 300, 5200)))
    }
}

/** Будильник-напоминание поверх экрана блокировки. */
@Composable
fun AlarmReminderScene(modifier: Modifier = Modifier) {
    val t = sceneTime(5200, "alarm-reminder")
    Device("Напоминание звенит будильником поверх блокировки, пока не выключишь.", modifier) {
        // The alarm is drawn as a sibling after LockScreen, so it lies over it.
        LockScreen(if (t < 1400f) "9:59" else "10:00")
        val alarm = span(t, 1_600, 2_000)
        if (alarm > 0f) {
            // Тряска будильника: включается и выключается каждые 600 мс.
            val shake = if (t > 2_000f) sin(t / 28f) * 3f * (if ((t / 600f).toInt() % 2 == 0) 1f else 0f) else 0f
            Box(
                Modifier.fillMaxSize()
                    .alpha(alarm)
                    .graphicsLayer { translationY = 60.dp.toPx() * (1f - alarm); translationX = shake.dp.toPx() },
                contentAlignment = Alignment.TopStart,
            ) { AlarmScreen(TITLE, "10:00", "Задача", null, {}, {}, {}, {}, false) }
        }
        Blackout(max(1f - span(t, 0, 300), span(t, 5200 - 300, 5200)))
    }
}

/** Без уведомлений в 10:00 тихо, ничего не приходит. */
@Composable
fun SilentScene(modifier: Modifier = Modifier) {
    val t = sceneTime(4400, "silent")
    Device("Без уведомлений в 10:00 ничего не приходит — дело забудется.", modifier) {
        LockScreen(if (t < 1400f) "9:59" else "10:00")
        // The result is the crossed-bell's alpha, and it is called with 1900 ms, 4400−200 ms and
        // 400.
        val empty = window(t, 1_900, 4400 - 200, 400)
        if (empty > 0f) Box(
            Modifier.fillMaxSize().padding(top = 200.dp).alpha(empty),
            contentAlignment = Alignment.Center,
        ) {
            // Box stacks its children in order, so the slash drawn after the bell covers it.
            DsIcon(R.drawable.ic_m_notifications, Modifier.size(96.dp), size = 96.dp,
                tint = Color.White.copy(alpha = 0.55f))
            // Косая черта поверх колокольчика
            Box(
                Modifier.size(120.dp, 6.dp).graphicsLayer { rotationZ = -40f }.alpha(0.8f),
                contentAlignment = Alignment.TopStart,
            ) { Canvas(Modifier.fillMaxSize()) { drawRect(Color(0xFFFF6B6B)) } }
        }
        // This is the same blackout, set to this scene's 4400 ms length.
        Blackout(max(1f - span(t, 0, 300), span(t, 4400 - 300, 4400)))
    }
}
