/*
 * Renders the voice-recording compose bar with Jetpack Compose, driven entirely by the state of a
 * VoiceRecorder. RecordingBar starts Ticker, which calls recorder.tick about every 100 ms while
 * the recorder is active. It then picks one of two layouts from recorder.holding: the hold-gesture
 * overlay or the locked/paused bar. Both layouts show elapsedMs as a timer and pass levels to
 * Wave, which draws the newest samples as bars. Drag offsets from recorder.drag move the cancel
 * label, lock pill and mic. Pausing goes through togglePause, while finishing and cancelling are
 * handed to the caller's onDone and onCancel.
 */
package ru.tordevik.app.ui.voice

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.ui.design.AccentFab
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.barMaterial
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.design.formatTimer
import ru.tordevik.app.ui.design.plainClickable
import ru.tordevik.app.ui.theme.Ds
import kotlin.math.roundToInt

/** The last [bars] levels as bars; missing slots on the left are drawn as minimal placeholder bars. */
@Composable
private fun Wave(levels: List<Float>, bars: Int, paused: Boolean) {
    // takeLast returns at most bars items, and fewer when levels is shorter, so visible.size can
    // be below bars.
    val visible = levels.takeLast(bars)
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
        for (i in 0 until bars) {
            // Right-aligns the samples so the newest is always the last bar. For example, with
            // bars = 12 and 5 levels, i = 0..6 give a negative idx and become placeholders, while
            // i = 7..11 map to visible[0..4].
            val idx = i - (bars - visible.size)
            val level = if (idx >= 0) visible[idx] else -1f
            // The -1 sentinel gives a flat 4dp placeholder. Real levels are not clamped here:
            // level 0.5 gives 13dp and 1.0 gives 22dp.
            val barHeight = if (level < 0f) 4.dp else (4f + level * 18f).dp
            // Placeholders, and every bar while paused, use the muted keyline colour.
            val barColor = if (level < 0f || paused) Ds.colors.keyline else Ds.colors.title
            Box(Modifier.size(width = 3.dp, height = barHeight).background(barColor, RoundedCornerShape(1.5.dp)))
        }
    }
}

@Composable
private fun Ticker(recorder: VoiceRecorder) {
    // The effect restarts only when recorder.target changes. The loop checks active before each
    // tick, so it ends once recording stops. If active is already false at launch, nothing ticks
    // until target changes.
    LaunchedEffect(recorder.target) {
        while (recorder.active) {
            recorder.tick()
            delay(100)
        }
    }
}

/**
 * The voice-compose bar. While [VoiceRecorder.holding] (hold-to-record) it renders the
 * gesture overlay: a full "«  Отмена  [REC] ⏺┊▁▂…" panel over the input row, with a lock
 * pill and a red mic hovering above the send button.
 * Otherwise the locked/paused recording bar: timer + waveform + pause + ✓ to finish.
 * The waveform is drawn from [recorder].levels.
 */
@Composable
fun RecordingBar(recorder: VoiceRecorder, onDone: () -> Unit, onCancel: () -> Unit) {
    // Calling Ticker on every recomposition is harmless, because LaunchedEffect relaunches only on
    // a new key.
    Ticker(recorder)
    val density = LocalDensity.current
    Box(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // holding selects the live press-and-drag overlay; any other state falls through to the
        // locked bar.
        if (recorder.holding) {
            // Pre-compute dp from pixel drag values **in composition scope** (not in draw lambda).
            val cancelDrag = with(density) { recorder.drag.x.coerceAtMost(0f).toDp() }
            // Only upward (negative y) drag counts; a downward drag leaves the lock pill in place.
            val lockDrag = with(density) { recorder.drag.y.coerceAtMost(0f).toDp() }
            // ── Live hold gesture ── full-width bar
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Live recording preview: the cancel label follows the drag to the left; the
                // spacer accounts for 64dp mic + 10dp gap so the bar never overlaps the mic.
                Row(
                    Modifier
                        .weight(1f)
                        .height(52.dp)
                        .barMaterial(RoundedCornerShape(26.dp))
                        .padding(start = 18.dp, end = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The red dot and running timer show that recording is live.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(Ds.colors.recordRed, CircleShape))
                        Text(formatTimer(recorder.elapsedMs), color = Ds.colors.title, style = Ds.type.timer)
                    }
                    // The overlay waveform always uses the active colour, since the recorder
                    // cannot be paused mid-hold.
                    Wave(recorder.levels, bars = 12, paused = false)
                    // The label moves half the finger's leftward distance, so -30dp of drag shifts
                    // it -15dp. Tapping it also cancels.
                    Row(
                        Modifier.offset(x = cancelDrag / 2f).plainClickable(onCancel),
                        horizontalArrangement = Arrangement.spacedBy(2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DsIcon(R.drawable.ic_m_chevron_left, size = 18.dp, tint = Ds.colors.placeholder)
                        Text("Отмена", color = Ds.colors.placeholder, style = Ds.type.footnote.copy(fontSize = Ds.type.subheadline.fontSize * 0.93333334f))
                    }
                }
                Spacer(Modifier.width(64.dp + 10.dp))
            }
            // ── Lock hint ── follows the drag upward as the lock slides up.
            Column(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-10).dp, y = (-104).dp + lockDrag / 3f)
                    .size(44.dp, 76.dp)
                    .barMaterial(RoundedCornerShape(22.dp))
                    .padding(top = 10.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The pill holding these icons sits 104dp above the bar's top and rises by a third
                // of the upward drag: a -60dp drag places it at -124dp.
                DsIcon(R.drawable.ic_m_lock, size = 20.dp, tint = Ds.colors.title)
                DsIcon(R.drawable.ic_m_expand_less, size = 20.dp, tint = Ds.colors.placeholder)
            }
            // ── Anchored mic ── sits above the send button on a translucent red halo and
            // follows a third of the horizontal drag.
            Box(
                Modifier
                    .align(Alignment.CenterEnd)
                    .offset { IntOffset(recorder.drag.x.coerceAtMost(0f).roundToInt() / 3, 0) }
                    .size(92.dp)
                    .offset(x = 14.dp)
                    .background(Ds.colors.recordRed.copy(alpha = 0.16f), CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The surrounding 92dp halo is shifted in pixels during layout by a third of the
                // leftward drag. For example, drag.x = -91.4f rounds to -91, and integer division
                // gives -30px. The halo is also pushed 14dp right, past the bar's end edge.
                Box(
                    Modifier
                        .size(64.dp)
                        .figmaShadow(CircleShape, elevation = 2.dp, blur = 8.dp, color = Ds.colors.recordRed.copy(alpha = 0.18f))
                        .background(Ds.colors.recordRed, CircleShape),
                    contentAlignment = Alignment.Center,
                ) { DsIcon(R.drawable.ic_m_mic, size = 28.dp, tint = Color.White) }
            }
        } else {
            // ── Locked / paused recording bar ──
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The timer pill takes all the width not used by the two 52dp buttons and their
                // 10dp gaps.
                Row(
                    Modifier.weight(1f).height(52.dp).barMaterial(RoundedCornerShape(26.dp)).padding(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(formatTimer(recorder.elapsedMs), color = Ds.colors.title, style = Ds.type.timerLarge)
                    // The locked bar shows 22 bars, all greyed while paused.
                    Wave(recorder.levels, bars = 22, paused = recorder.paused)
                }
                // Pause and resume are handled by the recorder itself rather than by a caller
                // callback.
                Box(
                    Modifier.size(52.dp).barMaterial(CircleShape).plainClickable { recorder.togglePause() },
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon shows the next action: the mic resumes a paused recording, and the
                    // stop glyph pauses a running one.
                    if (recorder.paused) DsIcon(R.drawable.ic_m_mic, size = 22.dp, contentDescription = "Продолжить")
                    else DsIcon(R.drawable.ic_m_stop, size = 20.dp, contentDescription = "Пауза")
                }
                // Finishing is left to the caller through onDone; this bar changes no recorder
                // state here.
                AccentFab(R.drawable.ic_m_check, contentDescription = "Готово", onClick = onDone)
            }
        }
    }
}
