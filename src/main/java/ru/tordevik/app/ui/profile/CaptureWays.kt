/*
 * Works out, for each way of capturing a thought, whether it is already set up and what the user
 * should tap or read next, and shows this as a row of tabs, an animated preview and an enable
 * strip. actionOf is the single rule: it turns the current CaptureControls into a WayAction.
 * enabledWays, wayReady, the tab check marks and both enable strips all read that WayAction, so
 * they agree on what counts as done. CaptureWays keeps the selected tab and the set of tapped ways
 * in remembered state and reports choices through onChoose. Nothing is cached, so each
 * recomposition re-derives labels, notes and check marks from capture.
 */
package ru.tordevik.app.ui.profile

import android.os.Build
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.onboarding.scenes.GestureScene
import ru.tordevik.app.ui.onboarding.scenes.LockCaptureScene
import ru.tordevik.app.ui.onboarding.scenes.ShadeCaptureScene
import ru.tordevik.app.ui.onboarding.scenes.WidgetScene
import ru.tordevik.app.ui.theme.Ds

/**
 * Branches are tried top to bottom and the first match wins. Example for LOCKSCREEN with
 * permissionsGranted false and quickNotification false: the result is "Разрешить уведомления";
 * once permissions are granted the next call gives "Включить"; only with both satisfied is it
 * done.
 */
private fun actionOf(
    way: CaptureWay,
    capture: CaptureControls,
    onOpenGesture: () -> Unit,
): WayAction {
    // A null setup means the device facts are unknown. Then WIDGET offers its add button,
    // LOCKSCREEN skips the permission step, and TILE falls back to the manual hint.
    val setup = capture.setup
    return when (way) {
        CaptureWay.WIDGET -> when {
            setup?.widgetPlaced == true -> WayAction(label = null, done = true)
            // This is checked after widgetPlaced, so a placed widget counts as done even where
            // adding one is unsupported. This result has no label, so it is shown only as text.
            setup != null && !setup.widgetSupported -> WayAction(
                label = null,
                done = false,
                note = "Добавь виджет «tordevik» через меню рабочего стола",
            )
            else -> WayAction(label = "Добавить виджет", done = false, run = capture.addWidget)
        }
        CaptureWay.LOCKSCREEN -> when {
            setup != null && !setup.permissionsGranted -> WayAction(
                label = "Разрешить уведомления", done = false, run = capture.grantPermissions,
            )
            !capture.quickNotification -> WayAction(
                label = "Включить",
                done = false,
                run = { capture.setQuickNotification(true) },
            )
            else -> WayAction(label = null, done = true)
        }
        CaptureWay.TILE -> when {
            setup?.tileAdded == true -> WayAction(label = null, done = true)
            // tileAdded is checked first, so the add button appears only while the tile is missing
            // and the request is supported.
            setup?.tileRequestSupported == true -> WayAction(
                label = "Добавить плитку", done = false, run = capture.addTile,
            )
            else -> WayAction(
                label = null,
                done = false,
                note = "Открой шторку → карандаш → перетащи «Записать мысль» наверх",
            )
        }
        // Unlike the other ways, GESTURE always has a label and run, whether it is done or not.
        // done simply mirrors gestureEnabled.
        CaptureWay.GESTURE -> WayAction(
            label = if (capture.gestureEnabled) "Настроить жест" else "Включить жест",
            done = capture.gestureEnabled,
            // С Android 13 пропуск касаний для жеста включить не выйдет — предупреждаем.
            note = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                "Пока tordevik нет в RuStore и Google Play, Android не даст включить пропуск касаний: жест работает, но в угле, откуда он начинается, другие приложения не нажимаются."
            } else {
                // Below API 33 (TIRAMISU) no warning is attached.
                null
            },
            run = onOpenGesture,
        )
    }
}

/** Способы, которые уже включены прямо сейчас. */
fun enabledWays(capture: CaptureControls): List<CaptureWay> =
    CaptureWay.entries.filter { actionOf(it, capture) {}.done }

/** Считается готовым точно по тому же правилу, что и плашка «Включить». */
fun wayReady(way: CaptureWay, capture: CaptureControls): Boolean =
    actionOf(way, capture) {}.done

/**
 * Maps each way to its preview scene and passes the caller's modifier straight through.
 */
@Composable
fun CaptureWayScene(way: CaptureWay, modifier: Modifier = Modifier) {
    when (way) {
        CaptureWay.WIDGET -> WidgetScene(modifier)
        CaptureWay.LOCKSCREEN -> LockCaptureScene(modifier)
        CaptureWay.TILE -> ShadeCaptureScene(modifier)
        CaptureWay.GESTURE -> GestureScene(modifier)
    }
}

/** Плашка включения способа: кнопка или подсказка. */
@Composable
fun CaptureWayEnable(way: CaptureWay, capture: CaptureControls, onOpenGesture: () -> Unit) {
    // An empty lambda from enabledWays or wayReady is harmless here, because run never affects
    // done.
    val action = actionOf(way, capture, onOpenGesture)
    // A done way shows nothing at all, so the always-present gesture label disappears here once
    // the gesture is enabled.
    if (action.done) return
    // Text returns Unit, so this let is non-null whenever a label exists. The elvis branch runs
    // only when label is null, which means a way with a button never shows its note in this strip.
    action.label?.let { label ->
        Text(
            text = label,
            color = Ds.colors.accent,
            style = Ds.type.subheadlineStrong,
            modifier = Modifier.clip(RoundedCornerShape(12.dp))
                .clickable { action.run() }
                .padding(horizontal = 4.dp, vertical = 8.dp),
        )
    } ?: action.note?.let { note ->
        Text(note, color = Ds.colors.muted, style = Ds.type.footnote)
    }
}

/**
 * Способы записи: вкладки, живая сцена выбранного способа и плашка, чтобы его включить.
 *
 * [sceneHeight] — фиксированная высота области сцены.
 */
@Composable
fun CaptureWays(
    capture: CaptureControls,
    onOpenGesture: () -> Unit,
    sceneHeight: Dp,
    modifier: Modifier = Modifier,
    onChoose: (CaptureWay, enabled: Boolean) -> Unit = { _, _ -> },
) {
    // Selection starts at WIDGET on first composition and is kept across recompositions by
    // remember.
    var way by remember { mutableStateOf(CaptureWay.WIDGET) }
    // The set only grows. It records a tap, not success, so a way stays marked as tried even if
    // its done flag stays false.
    var tried by remember { mutableStateOf(emptySet<CaptureWay>()) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each tab asks actionOf for its check mark, using the same rule as wayReady. Tapping
            // a tab only selects it and reports enabled = false.
            CaptureWay.entries.forEach { item ->
                val readyItem = actionOf(item, capture, onOpenGesture).done
                val selected = item == way
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(18.dp))
                        .background(
                            if (selected) Ds.colors.accent.copy(alpha = 0.12f) else Ds.colors.field,
                        )
                        .then(
                            if (selected) Modifier.border(1.5.dp, Ds.colors.accent, RoundedCornerShape(18.dp))
                            else Modifier
                        )
                        .clickable { way = item; onChoose(item, false) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The check mark reflects the live done flag, not the tried set.
                    if (readyItem) {
                        DsIcon(R.drawable.ic_m_check, tint = Ds.colors.accent, size = 16.dp)
                    }
                    Text(
                        item.title,
                        color = if (selected) Ds.colors.accent else Ds.colors.title,
                        style = Ds.type.subheadline,
                    )
                }
            }
        }
        // Crossfade fades the previous scene out while the new one fades in. The same sceneHeight
        // on the container and the scene keeps the layout from jumping between scenes of different
        // sizes.
        Crossfade(
            targetState = way,
            modifier = Modifier
                .fillMaxWidth()
                .height(sceneHeight),
            label = "capture-way",
        ) { shown ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CaptureWayScene(shown, Modifier.height(sceneHeight))
            }
        }
        // The selected way is read once here, so the button, hint and note below describe the same
        // way.
        val shown = way
        val action = actionOf(shown, capture, onOpenGesture)
        // Кнопка жеста остаётся и после включения: она открывает его настройки.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A done way loses its button except GESTURE, whose label then reads "Настроить жест"
            // and opens its settings.
            action.label?.takeUnless { action.done && shown != CaptureWay.GESTURE }?.let { label ->
                Text(
                    label,
                    color = Ds.colors.accent,
                    style = Ds.type.subheadlineStrong,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp))
                        .clickable {
                            // The action runs first. Then the way is recorded as tried and
                            // reported with enabled = true, whether or not the action ends up
                            // completing.
                            action.run()
                            tried = tried + way
                            onChoose(way, true)
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            }
            // The try-it hint appears when the rule says done, or straight after a tap. For
            // example, tapping "Добавить виджет" shows it at once, even if widgetPlaced stays
            // false.
            if (action.done || shown in tried) {
                Text(
                    "Готово. Попробуй: ${shown.tryIt}",
                    color = Ds.colors.muted,
                    style = Ds.type.footnote,
                    textAlign = TextAlign.Center,
                )
            }
            // Unlike CaptureWayEnable, the note here is shown alongside the button, so on API 33
            // and above the gesture warning sits under its button.
            action.note?.let { note ->
                Text(
                    note,
                    color = Ds.colors.muted,
                    style = Ds.type.footnote,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
