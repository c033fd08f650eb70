/*
 * Builds the Compose settings screen for the global gesture. The screen never changes
 * GestureSettings itself: each control builds a modified copy and passes it to onGestureChange, so
 * the caller owns the state and recomposes the screen with the new value. Only two pieces of UI
 * state live here: whether the fine-tuning section is expanded and whether the enable-confirmation
 * dialog is open. Permission requests, the touch-passthrough setting and zone editing are handed
 * to the callbacks. zoneRect is shared by the corner cards and the animated demo, so both sketches
 * place the zone the same way.
 */
package ru.tordevik.app.ui.profile

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import ru.tordevik.app.GestureSettings
import ru.tordevik.app.gesture.GestureOverlayService
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.DsSwitch
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.theme.Ds

/**
 * «Жесты» — настройки глобального жеста: включение, буквы, место зоны и точная настройка.
 */
@Composable
fun GestureSettingsScreen(
    onBack: () -> Unit,
    gesture: GestureSettings,
    onGestureChange: (GestureSettings) -> Unit,
    onRequestOverlay: () -> Unit,
    onEnableReplay: () -> Unit,
    onEditZone: () -> Unit,
) {
    // The initial value comes from customZone, so the fine-tuning section opens expanded when a
    // custom zone is already in use. It is read only on first composition and then survives
    // configuration changes; later changes to customZone do not collapse or expand it.
    var showPreview by rememberSaveable { mutableStateOf(gesture.customZone) }
    // Plain remember, unlike showPreview, so an open confirmation dialog is lost on a
    // configuration change and the gesture stays off.
    var confirmEnable by remember { mutableStateOf(false) }
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxSize()
            .background(Ds.colors.background),
    ) {
        // The same scroll state drives the inner Column, so the bar switches to its scrolled look
        // as soon as content moves off the top.
        TopBar(
            title = "Жесты",
            onBack = onBack,
            scrolled = scroll.value > 0,
        )
        // Only this inner Column scrolls; the TopBar sits outside it and stays fixed.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // Демо — как начинать жест. Видно сразу, прямо на экране.
            GestureDemo(
                corner = gesture.corner,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
            )

            // Само включение + разрешение.
            Section("Жест") {
                // Turning the switch on while touch passthrough is off does not enable anything
                // yet; it only opens the dialog. Turning it off, or on with passthrough already
                // on, writes the change directly.
                SwitchRow(
                    title = "Включить жесты",
                    subtitle = if (gesture.enabled && !gesture.permitted) {
                        "Нужно разрешение «Поверх других приложений»"
                    } else {
                        "Начни в зоне у края и нарисуй букву"
                    },
                    checked = gesture.enabled,
                    onCheckedChange = { on ->
                        if (on && !gesture.replayEnabled) confirmEnable = true
                        else onGestureChange(gesture.copy(enabled = on))
                    },
                )
                // Same condition as the subtitle above, so the link appears exactly when the
                // subtitle asks for the overlay permission.
                if (gesture.enabled && !gesture.permitted) {
                    Divider()
                    LinkRow(
                        label = "Разрешить показ поверх приложений",
                        actionLabel = "Открыть",
                        onClick = onRequestOverlay,
                    )
                }
            }

            // Карточка о касаниях в зоне: без пропуска касаний угол глотает нажатия.
            if (gesture.enabled && gesture.mode == GestureOverlayService.Mode.CORNER) {
                // The card is shown only in CORNER mode with the gesture on, matching the dialog's
                // warning about taps in the corner.
                Spacer(Modifier.height(12.dp))
                // The card's button uses onEnableReplay directly and does not change
                // GestureSettings here.
                TouchesCard(gesture.replayEnabled, onEnableReplay)
            }

            // Какие буквы ждём.
            Section("Буквы") {
                // Each letter row replaces only its own flag in the copy, so toggling Z leaves V,
                // P and every other field unchanged.
                LetterRow(
                    letter = "Z",
                    title = "Текстовая заметка",
                    subtitle = "Вправо, по диагонали влево, вправо",
                    checked = gesture.zEnabled,
                    onCheckedChange = { onGestureChange(gesture.copy(zEnabled = it)) },
                )
                Divider()
                LetterRow(
                    letter = "V",
                    title = "Голосовая заметка",
                    subtitle = "Галочка: вниз и вверх",
                    checked = gesture.vEnabled,
                    onCheckedChange = { onGestureChange(gesture.copy(vEnabled = it)) },
                )
                Divider()
                LetterRow(
                    letter = "P",
                    title = "Скриншот экрана",
                    subtitle = "Палочка вверх и петля",
                    checked = gesture.pEnabled,
                    onCheckedChange = { onGestureChange(gesture.copy(pEnabled = it)) },
                )
            }

            // Место зоны — связанные радио.
            if (gesture.enabled) {
                // The placement and fine-tuning sections exist only while the gesture is enabled;
                // their stored values are kept when it is turned off.
                Section("Откуда начинать") {
                    Row(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A card counts as selected only when all three hold: no custom zone,
                        // CORNER mode and this corner. With a custom zone or another mode, neither
                        // card is highlighted.
                        CornerOption(
                            corner = GestureOverlayService.Corner.LEFT_TOP,
                            title = "Слева сверху",
                            selected = !gesture.customZone &&
                                gesture.corner == GestureOverlayService.Corner.LEFT_TOP &&
                                gesture.mode == GestureOverlayService.Mode.CORNER,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                onGestureChange(
                                    gesture.copy(
                                        mode = GestureOverlayService.Mode.CORNER,
                                        corner = GestureOverlayService.Corner.LEFT_TOP,
                                        customZone = false,
                                    ),
                                )
                            },
                        )
                        CornerOption(
                            corner = GestureOverlayService.Corner.LEFT_MIDDLE,
                            title = "Слева посередине",
                            selected = !gesture.customZone &&
                                gesture.corner == GestureOverlayService.Corner.LEFT_MIDDLE &&
                                gesture.mode == GestureOverlayService.Mode.CORNER,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                onGestureChange(
                                    gesture.copy(
                                        mode = GestureOverlayService.Mode.CORNER,
                                        corner = GestureOverlayService.Corner.LEFT_MIDDLE,
                                        customZone = false,
                                    ),
                                )
                            },
                        )
                    }
                }

                // Точная настройка — своя зона и подсветка.
                Section("Точная настройка") {
                    // This row only flips the local showPreview flag. The summary is hidden while
                    // the section is expanded, because the rows below it then show the details.
                    LinkRow(
                        label = if (showPreview) "Скрыть" else "Показать",
                        summary = if (showPreview) null
                        else "Своя зона, подсветка",
                        onClick = { showPreview = !showPreview },
                    )
                    if (showPreview) {
                        // With the section expanded but not in CORNER mode, or without the overlay
                        // permission, only the Show/Hide row is visible.
                        if (gesture.mode == GestureOverlayService.Mode.CORNER && gesture.permitted) {
                            Divider()
                            // Zone editing is delegated to onEditZone. The summary reports whether
                            // a custom zone is active.
                            LinkRow(
                                label = "Своя зона на экране",
                                summary = if (gesture.customZone) "Сейчас — своя"
                                else "Размер и место вручную. Держи её у края",
                                onClick = onEditZone,
                            )
                            Divider()
                            SwitchRow(
                                title = "Подсветить зону",
                                subtitle = "Видно, где начинать жест",
                                checked = gesture.showZone,
                                onCheckedChange = { onGestureChange(gesture.copy(showZone = it)) },
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is declared after the main Column, outside the scrolling content. Both buttons
    // enable the gesture; only the confirm button also calls onEnableReplay. Dismissing it leaves
    // the gesture off.
    if (confirmEnable) {
        DsDialog(
            title = "Сначала включи нажатия под зоной",
            message = "Жест начинается в углу экрана. Без этой настройки нажатия в этом углу " +
                "перестанут работать в других приложениях — будет казаться, что экран сломался." +
                "\n\nВ спец. возможностях включи «tordevik: жест Z» — и нажатия будут проходить как обычно.",
            confirmText = "Включить",
            onConfirm = {
                confirmEnable = false
                onGestureChange(gesture.copy(enabled = true))
                onEnableReplay()
            },
            onDismiss = { confirmEnable = false },
            destructive = false,
            secondaryText = "Без этого",
            onSecondary = {
                confirmEnable = false
                onGestureChange(gesture.copy(enabled = true))
            },
        )
    }
}

/** Строка «буква — что будет» с переключателем. */
@Composable
private fun LetterRow(
    letter: String,
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles through the same callback as the switch by passing !checked, so a tap
    // on the text and a tap on the switch give the same result.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 32.dp width keeps titles lined up across the Z, V and P rows whatever the
        // letter's width.
        Text(
            text = letter,
            style = Ds.type.title3,
            color = Ds.colors.accent,
            modifier = Modifier.width(32.dp),
        )
        // weight(1f) takes the remaining width, which pushes the switch to the end of the row.
        RowText(title = title, subtitle = subtitle, modifier = Modifier.weight(1f).padding(end = 12.dp))
        DsSwitch(checked, onCheckedChange)
    }
}

/** Карточка «где начинать жест» — схема телефона с зоной и вариант на угол. */
@Composable
private fun CornerOption(
    corner: GestureOverlayService.Corner,
    title: String,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape serves both clip and border, so the click ripple and the outline follow the same
    // corners.
    val shape = RoundedCornerShape(14.dp)
    // Selection is shown by the border alone: 2.dp in the accent colour when selected, otherwise
    // 1.dp in the separator colour.
    Column(
        modifier = modifier
            .clip(shape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) Ds.colors.accent else Ds.colors.separator,
                shape,
            )
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The theme colours are read here and captured by the draw lambda below.
        val tint = Ds.colors.labelTertiary
        val accent = Ds.colors.accent
        // A small phone outline. zoneRect scales with the canvas size, so the zone keeps its
        // proportions on this 40×68 sketch.
        Canvas(Modifier.size(40.dp, 68.dp)) {
            drawRoundRect(
                color = tint,
                cornerRadius = CornerRadius(6.dp.toPx()),
                style = Stroke(width = 1.5.dp.toPx()),
            )
            val (topLeft, sz) = zoneRect(corner, size)
            drawRoundRect(
                color = accent,
                topLeft = topLeft,
                size = sz,
                cornerRadius = CornerRadius(2.dp.toPx()),
            )
        }
        Text(
            text = title,
            style = Ds.type.footnote,
            color = if (selected) Ds.colors.labelPrimary else Ds.colors.labelSecondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Places the zone against the left edge (x = 0) with 31% of the width and 24% of the height.
 * LEFT_TOP starts it at the top; LEFT_MIDDLE centres it vertically. For a 120×210 size: w = 37.2,
 * h = 50.4, and the LEFT_MIDDLE y = 105 − 25.2 = 79.8.
 */
private fun zoneRect(corner: GestureOverlayService.Corner, size: Size): Pair<Offset, Size> {
    val w = size.width * 0.31f
    val h = size.height * 0.24f
    // when is used as an expression with no else branch, so it must cover every Corner constant. A
    // new constant needs its own branch here before the code compiles.
    val y = when (corner) {
        GestureOverlayService.Corner.LEFT_TOP -> 0f
        GestureOverlayService.Corner.LEFT_MIDDLE -> size.height * 0.50f - h / 2f
    }
    return Offset(0f, y) to Size(w, h)
}

/**
 * Карточка о том, проходят ли нажатия в зоне жеста; без пропуска касаний предлагает
 * включить его одним нажатием.
 */
@Composable
private fun TouchesCard(replayEnabled: Boolean, onEnable: () -> Unit) {
    // An orange-tinted background marks the state where taps in the zone are being swallowed.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(if (replayEnabled) Ds.colors.group else Ds.colors.orange.copy(alpha = 0.12f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = if (replayEnabled)
                "Нажатия в зоне работают"
            else
                "Нажатия в зоне сейчас не работают",
            style = Ds.type.headline,
            color = Ds.colors.title,
        )
        Text(
            text = if (replayEnabled)
                "Тап и свайп в зоне дойдут до приложения — с небольшой задержкой."
            else
                "Пока жест включён, кнопки других приложений в подсвеченном углу не нажимаются — " +
                    "его занимает зона жеста. Включи пропуск касаний, и нажатия будут проходить.",
            style = Ds.type.footnote,
            color = Ds.colors.labelSecondary,
        )
        // The action link appears only while passthrough is off. It calls the onEnable passed in,
        // which the screen wires to onEnableReplay.
        if (!replayEnabled) {
            Text(
                text = "Включить пропуск касаний",
                style = Ds.type.subheadlineStrong,
                color = Ds.colors.accent,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onEnable)
                    .padding(vertical = 6.dp),
            )
        }
    }
}

/**
 * Демо на экране: схема телефона с зоной и буква Z, которая сама рисуется из зоны
 * по кругу, с паузой между повторами.
 */
@Composable
private fun GestureDemo(
    corner: GestureOverlayService.Corner,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "gesture-demo")
    // progress runs linearly from 0 to 1.4 over 2600 ms, then restarts. The path uses progress
    // capped at 1, so the Z draws during about the first 1857 ms and stays complete for about the
    // last 743 ms. It vanishes at the restart.
    val progress by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1.4f, // >1: пауза между повторами
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2600, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "gesture-demo-progress",
    )
    val frameColor = Ds.colors.labelTertiary
    val accent = Ds.colors.accent
    // The zone fill is the accent colour at 18% alpha, so the Z stroke drawn on top stays visible.
    val zoneColor = Ds.colors.accent.copy(alpha = 0.18f)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Ds.colors.group)
                .padding(vertical = 16.dp)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // A larger copy of the phone sketch. Its zone comes from the same zoneRect, so the
            // demo follows the selected corner.
            Canvas(Modifier.size(120.dp, 210.dp)) {
                // Телефон-схема.
                drawRoundRect(
                    color = frameColor,
                    cornerRadius = CornerRadius(16.dp.toPx()),
                    style = Stroke(width = 2.dp.toPx()),
                )
                // The zone rectangle in this canvas's own size. The Z starts from its centre.
                val (topLeft, sz) = zoneRect(corner, size)
                drawRoundRect(
                    color = zoneColor,
                    topLeft = topLeft,
                    size = sz,
                    cornerRadius = CornerRadius(4.dp.toPx()),
                )
                // Буква Z из центра зоны.
                val start = Offset(topLeft.x + sz.width / 2f, topLeft.y + sz.height / 2f)
                // Three straight segments from the zone centre: right by 62% of the width,
                // diagonally back to the start x and down by 28% of the height, then right again.
                // For LEFT_TOP on 120×210, the points are (18.6, 25.2), (93, 25.2), (18.6, 84) and
                // (93, 84).
                val path = Path().apply {
                    moveTo(start.x, start.y)
                    lineTo(start.x + size.width * 0.62f, start.y)                 // вправо
                    lineTo(start.x, start.y + size.height * 0.28f)                // по диагонали влево
                    lineTo(start.x + size.width * 0.62f, start.y + size.height * 0.28f) // вправо
                }
                // The path and its measure are rebuilt on every frame; the length is the sum of
                // all three segments.
                val measure = PathMeasure().apply { setPath(path, false) }
                val drawn = Path()
                // Copies the first part of the path, proportional to progress, into drawn. At
                // progress 0.5 the stroke covers half the total length, and from 1 onward it
                // covers all of it. startWithMoveTo = true makes the copied piece begin with its
                // own moveTo.
                measure.getSegment(0f, measure.length * progress.coerceAtMost(1f), drawn, true)
                drawPath(
                    path = drawn,
                    color = accent,
                    style = Stroke(
                        width = 4.dp.toPx(),
                        cap = StrokeCap.Round,
                        join = StrokeJoin.Round,
                    ),
                )
                // Drawn after the stroke so the start dot sits on top of it, marking where the
                // finger goes down.
                drawCircle(accent, 5.dp.toPx(), center = start)
            }
        }
        Text(
            text = "Начни в зоне у края и, не отрывая палец, нарисуй букву — откроется запись",
            style = Ds.type.footnote,
            color = Ds.colors.labelSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}
