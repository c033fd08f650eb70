package ru.tordevik.app.capture

import android.graphics.Bitmap
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.tordevik.app.R
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.design.TextButtonDs
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.design.plainClickable
import ru.tordevik.app.ui.theme.Ds

/**
 * Карточка быстрой записи под шторкой: текст или голос, картинка, срок,
 * категория и папка, внизу — режим, картинка/скриншот и «Отправить».
 * Удержание «Отправить» открывает выбор категории тем же касанием.
 *
 * [shadeInset] — отступ сверху в пикселях. С [interactive] = false (сцены
 * онбординга) карточка только показывает [state]: без фокуса, касаний и опроса
 * рекордера.
 */
@Composable
fun CaptureDialog(
    state: CaptureUiState,
    shadeInset: Int = 0,
    currentLevel: () -> Float,
    currentMillis: () -> Long,
    onFrame: (Float, Long) -> Unit,
    onTextChange: (String) -> Unit,
    onSetCategory: (NoteCategory?) -> Unit,
    onSetFolder: (String?) -> Unit,
    onSetReminder: () -> Unit,
    onDismissSuggestion: () -> Unit,
    onClearReminder: () -> Unit,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onReset: () -> Unit,
    onTogglePlay: () -> Unit,
    onModeChange: () -> Unit,
    onSend: (NoteCategory?) -> Unit,
    onOpenInApp: () -> Unit,
    onDiscard: () -> Unit,
    onPickImage: () -> Unit = {},
    onScreenshot: () -> Unit = {},
    onRemoveImage: () -> Unit = {},
    onCrop: () -> Unit = {},
    interactive: Boolean = true,
) {
    // Away (gallery, screenshot): the card steps aside so it is not in the shot.
    if (state.hidden) return
    val voice = state.mode == QuickCaptureActivity.Mode.VOICE
    val recording = voice && state.voiceState == QuickCaptureActivity.VoiceState.RECORDING

    // A live take is sampled for the waveform bar and the timer.
    if (interactive && recording) {
        val frame by rememberUpdatedState(onFrame)
        val level by rememberUpdatedState(currentLevel)
        val millis by rememberUpdatedState(currentMillis)
        LaunchedEffect(Unit) {
            while (true) {
                delay(FRAME_MS)
                frame(level(), millis())
            }
        }
    }

    val scope = rememberCoroutineScope()
    val pull = remember { Animatable(0f) }
    val top = with(LocalDensity.current) { shadeInset.toDp() }
    val shape = RoundedCornerShape(28.dp)
    Column(
        Modifier
            .fillMaxWidth()
            // The live dialog sits below the status bar; a scene draws inside its own frame.
            .then(if (interactive) Modifier.statusBarsPadding() else Modifier)
            .padding(start = 8.dp, end = 8.dp, top = top + 8.dp)
            .graphicsLayer { translationY = pull.value }
            .figmaShadow(shape, elevation = 8.dp, blur = 32.dp, color = Color(0x33000000))
            .clip(shape)
            .background(Ds.colors.background)
            .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Grab handle: the card follows a pull at half the finger's travel and springs back.
        Box(
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .then(
                    if (!interactive) Modifier else Modifier.pointerInput(Unit) {
                        detectVerticalDragGestures(
                            onDragEnd = { scope.launch { releasePull(pull) } },
                            onDragCancel = { scope.launch { releasePull(pull) } },
                        ) { change, dy ->
                            change.consume()
                            scope.launch { snapPull(pull, pull.value + dy / 2f) }
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(Ds.colors.separator))
        }

        if (voice) VoiceBody(state, onTogglePause, onStop, onReset, onTogglePlay)
        else TextBody(state, onTextChange, interactive)

        state.sharedImage?.let { ImageSlot(it, onCrop, onRemoveImage) }
        state.message?.let { Text(it, style = Ds.type.footnote, color = Ds.colors.destructive) }

        val due = state.dueAt
        val suggested = state.suggestedDue
        when {
            due != null -> Chip(
                dueLabel(due, state.dueAllDay), selected = true, onClick = {},
                icon = R.drawable.ic_m_notifications, onClose = onClearReminder,
            )
            suggested != null -> Chip(
                "Напомнить: ${dueLabel(suggested, state.suggestedAllDay)}", selected = false,
                onClick = onSetReminder, icon = R.drawable.ic_m_notifications, onClose = onDismissSuggestion,
            )
        }

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NoteCategory.entries.forEach { c ->
                val on = state.category == c
                Chip(c.label, on, onClick = { onSetCategory(if (on) null else c) }, icon = iconOf(c))
            }
            state.folders.forEach { f ->
                val on = state.folder == f
                Chip(f.name, on, onClick = { onSetFolder(if (on) null else f.name) }, dot = f.color)
            }
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier
                    .height(40.dp)
                    .clip(CircleShape)
                    .background(Ds.colors.chipFill)
                    .plainClickable(onModeChange)
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                if (voice) {
                    DsIcon(R.drawable.ic_keyboard, size = 22.dp, tint = Ds.colors.title)
                    Text("Текстом", color = Ds.colors.title, style = Ds.type.button)
                } else {
                    RecordCapsuleContent()
                }
            }
            if (!voice) {
                IconButton48(R.drawable.ic_m_image, "Картинка из галереи", onPickImage, tint = Ds.colors.iconSecondary)
                IconButton48(R.drawable.ic_m_screenshot, "Скриншот", onScreenshot, tint = Ds.colors.iconSecondary)
            }
            Spacer(Modifier.weight(1f))
            IconButton48(R.drawable.ic_m_delete, "Удалить", onDiscard, tint = Ds.colors.iconSecondary)
            IconButton48(R.drawable.ic_open, "Открыть в приложении", onOpenInApp, tint = Ds.colors.iconSecondary)
            SendButton(state.canSend, interactive, onSend)
        }
    }
}

@Composable
private fun TextBody(state: CaptureUiState, onTextChange: (String) -> Unit, interactive: Boolean) {
    val focus = remember { FocusRequester() }
    BasicTextField(
        value = state.text,
        onValueChange = onTextChange,
        enabled = interactive,
        textStyle = Ds.type.body.copy(color = Ds.colors.title),
        cursorBrush = SolidColor(Ds.colors.accent),
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).focusRequester(focus),
        decorationBox = { field ->
            Box {
                if (state.text.isEmpty()) {
                    Text("Что хочешь запомнить?", style = Ds.type.body, color = Ds.colors.placeholder)
                }
                field()
            }
        },
    )
    // The keyboard comes up with the card.
    if (interactive) LaunchedEffect(Unit) { focus.requestFocus() }
    state.sharedText?.let {
        Text(it, style = Ds.type.footnote, color = Ds.colors.labelSecondary, maxLines = 4, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun VoiceBody(
    state: CaptureUiState,
    onTogglePause: () -> Unit,
    onStop: () -> Unit,
    onReset: () -> Unit,
    onTogglePlay: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (state.voiceState) {
            QuickCaptureActivity.VoiceState.RECORDING -> {
                Text(
                    formatDuration(state.elapsedMs), style = Ds.type.timer,
                    color = if (state.paused) Ds.colors.labelSecondary else Ds.colors.recordRed,
                )
                Waveform(state.levels, Modifier.weight(1f).height(40.dp))
                IconButton48(
                    if (state.paused) R.drawable.ic_play else R.drawable.ic_pause,
                    if (state.paused) "Продолжить" else "Пауза", onTogglePause,
                )
                IconButton48(R.drawable.ic_m_stop, "Остановить", onStop, tint = Ds.colors.recordRed)
            }
            QuickCaptureActivity.VoiceState.STOPPED -> {
                IconButton48(
                    if (state.playing) R.drawable.ic_stop else R.drawable.ic_play,
                    if (state.playing) "Остановить" else "Прослушать", onTogglePlay,
                )
                Text(
                    "Запись · ${formatDuration(state.recordedMs)}", style = Ds.type.subheadline,
                    color = Ds.colors.title, modifier = Modifier.weight(1f),
                )
                TextButtonDs("Заново", onReset)
            }
            QuickCaptureActivity.VoiceState.IDLE -> {
                Text(
                    "Голосовая заметка", style = Ds.type.subheadline,
                    color = Ds.colors.labelSecondary, modifier = Modifier.weight(1f),
                )
                TextButtonDs("Записать", onReset)
            }
        }
    }
}

/** The last [QuickCaptureActivity.MAX_BARS] levels as bars, newest on the right. */
@Composable
private fun Waveform(levels: List<Float>, modifier: Modifier) {
    val color = Ds.colors.recordRed
    Canvas(modifier) {
        val step = size.width / QuickCaptureActivity.MAX_BARS
        val bar = step * 0.6f
        val min = 2.dp.toPx()
        levels.takeLast(QuickCaptureActivity.MAX_BARS).reversed().forEachIndexed { i, level ->
            val h = (level * size.height).coerceAtLeast(min)
            drawRoundRect(
                color,
                topLeft = Offset(size.width - (i + 1) * step, (size.height - h) / 2f),
                size = Size(bar, h),
                cornerRadius = CornerRadius(bar / 2f),
            )
        }
    }
}

/** The attached image: a tap opens the cropper, the cross removes it. */
@Composable
private fun ImageSlot(bitmap: Bitmap, onCrop: () -> Unit, onRemove: () -> Unit) {
    Box(Modifier.size(96.dp)) {
        Image(
            bitmap.asImageBitmap(), contentDescription = "Картинка", contentScale = ContentScale.Crop,
            modifier = Modifier.size(96.dp).clip(RoundedCornerShape(14.dp)).plainClickable(onCrop),
        )
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(24.dp)
                .clip(CircleShape)
                .background(Color(0x99000000))
                .semantics { contentDescription = "Убрать картинку"; role = Role.Button }
                .plainClickable(onRemove),
            contentAlignment = Alignment.Center,
        ) { DsIcon(R.drawable.ic_m_close, size = 16.dp, tint = Color.White) }
    }
}

@Composable
private fun Chip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    icon: Int? = null,
    dot: Color? = null,
    onClose: (() -> Unit)? = null,
) {
    val color = if (selected) Ds.colors.accent else Ds.colors.labelPrimary
    Row(
        Modifier
            .height(32.dp)
            .clip(CircleShape)
            .background(if (selected) Ds.colors.accent.copy(alpha = 0.14f) else Ds.colors.chipFill)
            .plainClickable(onClick)
            .padding(start = 10.dp, end = if (onClose != null) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon?.let { DsIcon(it, size = 16.dp, tint = color) }
        dot?.let { Box(Modifier.size(10.dp).clip(CircleShape).background(it)) }
        Text(text, style = Ds.type.footnoteStrong, color = color, maxLines = 1)
        onClose?.let {
            Box(
                Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .semantics { contentDescription = "Убрать"; role = Role.Button }
                    .plainClickable(it),
                contentAlignment = Alignment.Center,
            ) { DsIcon(R.drawable.ic_m_close, size = 14.dp, tint = color) }
        }
    }
}

/**
 * «Отправить»: касание шлёт без категории; удержание раскрывает веер
 * категорий (слева, по диагонали, сверху), и то же касание выбирает одну.
 */
@Composable
private fun SendButton(enabled: Boolean, interactive: Boolean, onSend: (NoteCategory?) -> Unit) {
    val haptic = LocalHapticFeedback.current
    val threshold = with(LocalDensity.current) { SEND_THRESHOLD.toPx() }
    val currentEnabled = rememberUpdatedState(enabled)
    val currentOnSend = rememberUpdatedState(onSend)
    val menuOpen = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<NoteCategory?>(null) }
    Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        if (menuOpen.value) {
            val reach = with(LocalDensity.current) { (SEND_THRESHOLD * 1.6f).toPx() }
            NoteCategory.entries.forEachIndexed { i, c ->
                // Option i sits at i × 45° from straight left towards straight up.
                val angle = Math.toRadians(i * 45.0)
                val on = selected.value == c
                Row(
                    Modifier
                        .wrapContentSize(unbounded = true)
                        .offset { IntOffset((-cos(angle) * reach).roundToInt(), (-sin(angle) * reach).roundToInt()) }
                        .clip(CircleShape)
                        .background(if (on) Ds.colors.accent else Ds.colors.surface)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    val tint = if (on) Color.White else Ds.colors.title
                    DsIcon(iconOf(c), size = 18.dp, tint = tint)
                    if (c.label.isNotEmpty()) Text(c.label, style = Ds.type.footnoteStrong, color = tint)
                }
            }
        }
        Box(
            Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (enabled) Ds.colors.accent else Ds.colors.fillTertiary)
                .semantics { contentDescription = "Отправить"; role = Role.Button }
                .then(
                    if (!interactive) Modifier else Modifier.pointerInput(threshold) {
                        awaitEachGesture {
                            awaitSendGesture(haptic, threshold, currentEnabled, currentOnSend, menuOpen, selected)
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) { DsIcon(R.drawable.ic_send, size = 22.dp, tint = Color.White) }
    }
}

private fun iconOf(category: NoteCategory): Int = when (category) {
    NoteCategory.THOUGHT -> R.drawable.ic_m_chat_bubble
    NoteCategory.TASK -> R.drawable.ic_m_task_alt
    NoteCategory.EVENT -> R.drawable.ic_m_event
}

/** «сегодня, 18:00», «завтра», «5 мар., 9:30»; без времени для записи на весь день. */
private fun dueLabel(at: Long, allDay: Boolean): String {
    val zone = ZoneId.systemDefault()
    val time = Instant.ofEpochMilli(at).atZone(zone)
    val day = when (ChronoUnit.DAYS.between(LocalDate.now(zone), time.toLocalDate())) {
        0L -> "сегодня"
        1L -> "завтра"
        2L -> "послезавтра"
        else -> time.format(DateTimeFormatter.ofPattern("d MMM", Locale("ru")))
    }
    return if (allDay) day else "$day, ${time.format(DateTimeFormatter.ofPattern("H:mm"))}"
}

/**
 * The category a drag from the send button points at: none within [threshold]; then the
 * entries in order over the quarter from straight left (0°) to straight up (90°), 45° apart.
 * Right of or below the button is none.
 */
internal fun directionOf(offset: Offset, threshold: Float): NoteCategory? {
    if (offset.getDistance() < threshold) return null
    val degrees = Math.toDegrees(atan2(-offset.y, -offset.x).toDouble())
    val index = ((degrees + 22.5) / 45.0).let { if (it < 0) -1 else it.toInt() }
    return NoteCategory.entries.getOrNull(index)
}

/** Waveform sampling period while recording. */
private const val FRAME_MS = 100L

/** How far a held touch must slide before it points at a category. */
private val SEND_THRESHOLD = 40.dp

/** Содержимое капсулы «Записать»: значок микрофона и подпись. */
internal val RecordCapsuleContent: @Composable RowScope.() -> Unit = {
    DsIcon(R.drawable.ic_m_mic, size = 22.dp, tint = Ds.colors.recordRed)
    Text("Записать", color = Ds.colors.title, style = Ds.type.button)
}

/**
 * One send-button touch, start to finish: a tap sends with no category;
 * a long press opens the menu and lets the same touch slide onto an
 * option (releasing over one sends that category, releasing anywhere
 * else sends nothing).
 */
private suspend fun AwaitPointerEventScope.awaitSendGesture(
    haptic: HapticFeedback,
    threshold: Float,
    currentEnabled: State<Boolean>,
    currentOnSend: State<(NoteCategory?) -> Unit>,
    menuOpen: MutableState<Boolean>,
    selected: MutableState<NoteCategory?>,
) {

    val down = awaitFirstDown()
    // Read after the press has landed, so the current enabled state applies.
    if (!currentEnabled.value) return
    // The hold ends at liftoff, cancellation, or when the long-press timeout runs out.
    var cancelled = false
    val tap = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
        val up = waitForUpOrCancellation()
        // A cancelled press also gives null here; the flag separates it from a timeout.
        if (up == null) cancelled = true
        up
    }
    if (tap != null) {
        currentOnSend.value(null)
        return
    }
    if (cancelled) return

    menuOpen.value = true
    // Clear any option left over from an earlier gesture.
    selected.value = null
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)

    var pointer = awaitPointerEvent()
    while (true) {
        val change = pointer.changes.firstOrNull { it.id == down.id } ?: break
        val direction = directionOf(change.position - down.position, threshold)
        // Tick only on entering a new option, not on every move or on leaving.
        if (direction != selected.value) {
            selected.value = direction
            if (direction != null) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
        }
        change.consume()
        // The release event's position is applied first, so it decides the final option.
        if (!change.pressed) break
        pointer = awaitPointerEvent()
    }

    menuOpen.value = false
    // Released outside every option: nothing is sent.
    selected.value?.let { currentOnSend.value(it) }
}

/**
 * Jumps straight to next, stopping any release spring still running.
 */
private suspend fun snapPull(pull: Animatable<Float, AnimationVector1D>, next: Float) {
    pull.snapTo(next)
}

/**
 * Springs back to zero; damping under 1 overshoots slightly before settling.
 */
private suspend fun releasePull(pull: Animatable<Float, AnimationVector1D>) {
    pull.animateTo(0f, spring(dampingRatio = 0.62f, stiffness = 400f))
}
