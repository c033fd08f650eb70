/*
 * Derives a processing stage for a note from its AI status, transcription status, timestamps,
 * revision and the backend's offline flag, and draws a matching sparkle marker. processingOf reads
 * only the note, the passed clock and Backend.offlineSince. Its branches are checked in order, so
 * earlier ones win. ProcessingMark pulses only for PARSING and TRANSCRIBING and shows a dim static
 * icon for every other stage. ProcessedFlash plays a one-off grow-and-fade, and TranscribingLines
 * draws placeholder bars.
 */
package ru.tordevik.app.ui.design

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.api.Backend
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteKind
import ru.tordevik.app.data.TranscriptionStatus
import ru.tordevik.app.ui.theme.Ds
import kotlin.math.cos

/** Стадия обработки заметки. */
enum class Processing {
    NONE,
    TRANSCRIBING,
    PARSING,
    /**
     * Work is pending while the backend reports being offline.
     */
    WAITING,
}

/** «Свежей» считается заметка, трогавшаяся за последние 15 минут: маркер
 *  обработки на ней показываем, дальше маркер исчезает. */
private const val FRESH_MS = 15 * 60 * 1000L
/** Сутки ждём расшифровку вложенного изображения. */
private const val IMAGE_WAIT_MS = 24 * 60 * 60 * 1000L

/** Состояние обработки заметки для маркера «обрабатывается». */
fun processingOf(note: Note, now: Long = System.currentTimeMillis()): Processing = when {
    // A final AI status overrides every other branch.
    note.aiStatus == "done" || note.aiStatus == "failed" -> Processing.NONE
    // Вложение ещё расшифровывается.
    note.imagePath != null &&
        note.transcriptionStatus == TranscriptionStatus.IN_PROGRESS &&
        now - note.createdAt < IMAGE_WAIT_MS ->
        if (Backend.offlineSince != null && note.revision == null)
            // An image inside its 24-hour window shows WAITING only when offline and not yet
            // revised. With a revision it shows TRANSCRIBING even while offline.
            Processing.WAITING else Processing.TRANSCRIBING
    // Because this follows the image branch, a pending image transcription still wins. Otherwise a
    // revised note untouched for more than 15 minutes, such as one updated 20 minutes ago, shows
    // no marker.
    note.revision != null &&
        now - note.updatedAt > FRESH_MS -> Processing.NONE
    // A voice note with an empty body counts as transcribing even when its transcription status is
    // not IN_PROGRESS.
    note.kind == NoteKind.VOICE &&
        (note.transcriptionStatus == TranscriptionStatus.IN_PROGRESS ||
            note.body.isBlank()) -> Processing.TRANSCRIBING
    note.body.isBlank() -> Processing.NONE
    Backend.offlineSince != null -> Processing.WAITING
    else -> Processing.PARSING
}

/** Период пульсации; фаза берётся от системных часов, чтобы искры
 *  на одном экране мигали синхронно. */
private const val PULSE_MS = 2400L

/** Искра «обрабатывается». */
@Composable
fun ProcessingMark(state: Processing, modifier: Modifier = Modifier, size: Dp = 10.dp) {
    val active = state == Processing.PARSING || state == Processing.TRANSCRIBING
    var phase by remember { mutableFloatStateOf(0f) }
    // The effect exists only while active. When active turns false it leaves composition and the
    // frame loop is cancelled; phase keeps its last value, but alpha ignores it.
    if (active) LaunchedEffect(Unit) {
        // Phase comes from wall-clock time, so every mark computes the same value in a frame. For
        // example, a clock remainder of 1200 ms gives phase 0.5.
        while (true) withFrameMillis { phase = (System.currentTimeMillis() % PULSE_MS) / PULSE_MS.toFloat() }
    }
    DsIcon(
        icon = R.drawable.ic_sparkle, tint = if (active) Ds.colors.accent else Ds.colors.muted,
        size = size, contentDescription = null,
        modifier = modifier.graphicsLayer {
            // Cosine maps phase 0, 0.5 and 1 to pulse 0, 1 and 0, so active alpha swings smoothly
            // between 0.35 and 0.85.
            val pulse = 0.5f - 0.5f * cos(2.0 * Math.PI * phase).toFloat()
            alpha = if (active) 0.35f + 0.5f * pulse else 0.45f
        },
    )
}

/** Краткая расширяющаяся и гаснущая искра после завершения обработки. */
@Composable
fun ProcessedFlash(modifier: Modifier = Modifier, size: Dp = 10.dp) {
    val t = remember { Animatable(0f) }
    // Keyed on Unit, the animation runs once each time the flash enters composition. Over 650 ms
    // the scale grows from 1 to 2.4 while alpha falls from 1 to 0.
    LaunchedEffect(Unit) { t.animateTo(1f, tween(650)) }
    DsIcon(icon = R.drawable.ic_sparkle, tint = Ds.colors.accent, size = size,
        contentDescription = null,
        modifier = modifier.graphicsLayer {
            scaleX = 1f + 1.4f * t.value; scaleY = 1f + 1.4f * t.value
            alpha = 1f - t.value
        })
}

/** Серые полосы «расшифровка» — контур заметки, ещё без букв. */
@Composable
fun TranscribingLines() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One full-width bar and one at 60% width.
        listOf(1f, 0.6f).forEach {
            Box(
                Modifier
                    .fillMaxWidth(it)
                    .height(6.dp)
                    .background(Ds.colors.fillQuaternary, RoundedCornerShape(3.dp)),
            )
        }
    }
}
