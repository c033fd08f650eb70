package ru.tordevik.app.ui.onboarding.scenes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import java.time.LocalDate
import java.time.ZoneId
import ru.tordevik.app.capture.CaptureDialog
import ru.tordevik.app.capture.CaptureUiState
import ru.tordevik.app.capture.QuickCaptureActivity.Mode
import ru.tordevik.app.capture.QuickCaptureActivity.VoiceState
import ru.tordevik.app.reminder.AlarmScreen

/** Длина цикла сцены крючка, мс. */
private const val LOOP = 11_000

/** Сегодня (или завтра) в [hour]:00 по местному времени, в миллисекундах. */
fun sceneDue(hour: Int, tomorrow: Boolean = false): Long =
    LocalDate.now().plusDays(if (tomorrow) 1L else 0L)
        .atTime(hour, 0).atZone(ZoneId.systemDefault())
        .toInstant().toEpochMilli()

/** Состояние диалога быстрой записи для кадра сцены. */
fun sceneCapture(
    text: String,
    voice: Boolean = false,
    levels: List<Float> = emptyList(),
    elapsedMs: Long = 0,
    suggestedDue: Long? = null,
    dueAt: Long? = null,
): CaptureUiState {
    val voiceState = if (voice) VoiceState.RECORDING else VoiceState.IDLE
    return CaptureUiState(
        if (voice) Mode.VOICE else Mode.TEXT,
        text,
        voiceState,
        levels,
        elapsedMs,
        elapsedMs,
        false,
        null,
        null,
        null,
        text.isNotEmpty() || voice,
        suggestedDue = suggestedDue,
        dueAt = dueAt,
    )
}

/**
 * Диалог быстрой записи поверх экрана сцены. По [visible] проявляется
 * и съезжает сверху на место, фон под ним при этом затемняется.
 */
@Composable
fun BoxScope.SceneCaptureDialog(state: CaptureUiState, visible: Float) {
    // At zero visibility nothing is drawn, not even the dimmed backdrop.
    if (visible <= 0f) return
    // Отступ под шторку: 48dp в пикселях.
    val shadeInset = with(LocalDensity.current) { 48.dp.roundToPx() }
    // Затемнение фона под диалогом.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f * visible)))
    // At visible 0 the dialog sits 24dp higher. At visible 1 it is in its place.
    Box(
        Modifier
            .fillMaxSize()
            .alpha(visible)
            .graphicsLayer { translationY = -24.dp.toPx() * (1f - visible) },
    ) {
        // All callbacks are empty and interactive is false, so the dialog only displays state.
        CaptureDialog(
            state,
            shadeInset,
            { 0f },
            { state.elapsedMs },
            { _, _ -> },
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            interactive = false,
        )
    }
}

/**
 * Сцена-крючок, цикл 11 с.
 *
 * Чат с напоминанием про деканат, шторка, тап по плитке «Записать мысль»,
 * набор «Позвонить в деканат в 18:00», принятие предложенного времени,
 * отправка. Затем экран блокировки с 17:59 на 18:00 и экран будильника.
 */
@Composable
fun HookScene(modifier: Modifier = Modifier) {
    val t = sceneTime(LOOP, key = "hook")
    // This is computed once and kept across frames, so the due time stays the same while the scene
    // loops.
    val autoDue = remember { sceneDue(18) }

    Device(
        description = "Как это работает: в любом приложении открываешь шторку, нажимаешь" +
            " «Записать мысль» и пишешь «Позвонить в деканат в 18:00». В 18:00 tordevik" +
            " напоминает будильником.",
        modifier = modifier,
    ) { space ->
        // Границы набора текста в диалоге.
        val punchStart = 2700
        val punchEnd = 4500
        val time = "18:00"
        Messenger(
            contact = "Аня",
            lines = CHAT,
            time = if (t < punchStart + 5200) "17:42" else time,
        )

        // Текст набирается по буквам, затем предложенное время принимается.
        val typed = TEXT.take((TEXT.length * span(t, punchStart, punchEnd)).toInt())
        // At 5120 ms the offered time counts as taken, just after the finger press at 4950. From
        // then on dueAt is set and suggestedDue is cleared, so both are never shown together.
        var tookToday = t >= punchEnd + 620
        // The suggestion chip is offered only from 4650 ms (150 ms after typing ends) until 5120.
        val capture = sceneCapture(
            text = typed,
            suggestedDue = if (t >= punchEnd + 150 && !tookToday) autoDue else null,
            dueAt = autoDue.takeIf { tookToday },
        )
        // Диалог виден с 2250 до 6250 мс, с плавным входом и выходом.
        val dialog = window(t, 2250, 6250, window = 300)
        SceneCaptureDialog(capture, dialog)

        Shade(
            progress = when {
                // The shade follows the finger down from 600 to 1300 ms. It retracts from 2100 to
                // 2450, overlapping the dialog's entry at 2250.
                t < 2100 -> ease(t, 600, 1300)
                else -> 1f - ease(t, 2100, 2450)
            },
            arrow = t in 1780f..2300f,
            time = "17:42",
        )

        if (t >= 7000) {
            // 7900 ms (punchStart + 5200) is when every clock switches to 18:00, 400 ms before the
            // alarm starts at 8300. Before that the lock screen shows 17:59 and the chat shows
            // 17:42.
            LockScreen(if (t < punchStart + 5200) "17:59" else time)
        }

        // Экран будильника выезжает снизу в 18:00.
        val alarmAt = 8300
        // This goes from 0 at 8300 to 1 at 8700. The alarm rises from 60dp below its place.
        val burst = span(t, alarmAt, alarmAt + 400)
        if (burst > 0f) {
            Box(
                Modifier.fillMaxSize().alpha(burst).graphicsLayer {
                    translationY = 60.dp.toPx() * (1f - burst)
                },
            ) {
                AlarmScreen(
                    "Позвонить в деканат",
                    "18:00",
                    "Задача",
                    onDismiss = {},
                    onSnooze = {},
                    onDone = {},
                    onOpen = {},
                    systemInsets = false,
                )
            }
        }

        // Затемнение: в начале цикла, при переходе к экрану блокировки и в конце цикла.
        val blackout = maxOf(
            1f - span(t, 0, 350),
            maxOf(span(t, 6350, 6800) - span(t, 7100, 7500), span(t, 10600, LOOP)),
        )
        // The screen fades in from black over the first 350 ms. It is fully black from 6800 to
        // 7100, which hides the lock screen appearing at 7000, then clears by 7500. It goes black
        // again from 10600 so the restart at 11000 has no visible jump.
        Blackout(blackout)

        // --- Палец: вытягивает шторку, жмёт плитку, принимает время, отправляет. ---
        val tileAt = space.center("tile", shadeTileCenter)
        // After 6100 ms no finger is drawn.
        when {
            t < 1300 -> {
                val p = ease(t, 600, 1300)
                val shadeTarget = Offset(206f, lerp(18f, 420f, p))
                Finger(shadeTarget, span(t, 300, 500))
            }
            t < 2200 -> {
                val p = ease(t, 1300, 1650)
                Finger(
                    target = lerp(Offset(206f, 420f), tileAt, p),
                    alpha = 1f - span(t, 2050, 2200),
                    press = press(t, 1750),
                )
            }
            t < 5300 -> {
                // Палец принимает предложенное время напоминания.
                Finger(ACCEPT, span(t, 4750, 4900), press = press(t, 4950))
            }
            t < 6100 -> {
                // Переход к кнопке отправки и нажатие.
                val p = ease(t, 5300, 5600)
                Finger(
                    target = lerp(ACCEPT, SEND, p),
                    alpha = 1f - span(t, 5950, 6100),
                    press = press(t, 5650),
                )
            }
        }
    }
}

// --- Тексты сцены ---

private val CHAT = listOf(
    ChatLine("Ты не забыл про деканат?", mine = false, time = "17:40"),
    ChatLine("Ой. Сегодня?", mine = true, time = "17:41"),
    ChatLine("Да, звонить до 18:00 🙏", mine = false, time = "17:41"),
)

private const val TEXT = "Позвонить в деканат в 18:00"

/** Кнопка принятия предложенного напоминания в диалоге. */
private val ACCEPT = Offset(229f, 216f)

/** Кнопка отправки в диалоге. */
private val SEND = Offset(362f, 266f)
