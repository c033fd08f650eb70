/*
 * Renders the voice-fragment UI inside a note: an inline label chip for a fragment, a panel for
 * the selected fragment, that panel's format menu, and a card offering to insert dictated items.
 * The panel reads everything from a FragmentController. That includes the selected id, the
 * fragment looked up in controller.local, and the asSaid and formatMenu flags. User actions go
 * back through the controller's methods or by assigning its fields, including the panel's window
 * bounds. Playback goes through VoiceNotePlayer, keyed by the same fragment id. The smart-insert
 * card holds no state and only reports its two button taps to the caller.
 */
package ru.tordevik.app.ui.note

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.tordevik.app.R
import ru.tordevik.app.data.FragmentFormat
import ru.tordevik.app.ui.VoiceNotePlayer
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.MenuDivider
import ru.tordevik.app.ui.design.MenuItem
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.design.plainClickable
import ru.tordevik.app.ui.design.formatTimer
import ru.tordevik.app.ui.theme.Ds

const val RECORDING_ID = -1L

// Тихая метка фрагмента в потоке текста: значок микрофона и длительность.
// В тихом режиме ([LabelInfo.quiet]) — без фона и без боковых отступов, иначе — на фоне field.
// Нажатие доступно, только если [LabelInfo.clickable].
@Composable
fun FragmentLabelChip(info: LabelInfo, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // When the label is not clickable, a bare Modifier is used, so the chip gets no ripple, no
    // button role and no click label. Because this comes after clip in the chain, the ripple is
    // clipped to the rounded shape.
    val chipInteraction = if (info.clickable) {
        Modifier.clickable(role = Role.Button, onClickLabel = "Панель фрагмента", onClick = onClick)
    } else Modifier
    // The padding comes last in the chain, so the background and the tap area both cover it. In
    // quiet mode the padding is 0dp, so the icon starts flush with the surrounding text.
    Row(
        modifier = modifier
            .height(24.dp)
            .clip(RoundedCornerShape(12.dp))
            .then(if (info.quiet) Modifier else Modifier.background(Ds.colors.field))
            .then(chipInteraction)
            .padding(horizontal = if (info.quiet) 0.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        DsIcon(
            R.drawable.ic_m_mic,
            size = 14.dp,
            tint = Ds.colors.muted,
        )
        // Shows the fragment's length in milliseconds, formatted by the shared formatTimer helper,
        // in the same muted colour as the icon.
        Text(
            text = formatTimer(info.durationMs),
            color = Ds.colors.muted,
            style = Ds.type.caption1.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

// Текст чипов панели фрагмента: 14/17sp, вес Medium, без разрядки.
private val chipText: TextStyle
    get() = Ds.type.subheadline.copy(
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp,
        lineHeight = 17.sp,
    )

// Панель выбранного фрагмента: прослушивание с длительностью, переключатель «как сказал»
// и меню формата. Ничего не рисует, если фрагмент не выбран или не найден.
// Границы панели в окне передаются контроллеру.
@Composable
fun FragmentPanel(
    controller: FragmentController,
    player: VoiceNotePlayer,
) {
    // Returning here emits nothing, so the panel takes no space while no fragment is selected.
    val fragmentId = controller.selected ?: return
    // A selected id that has no entry in controller.local also renders nothing, rather than a
    // half-filled panel.
    val fragment = controller.local[fragmentId] ?: return
    // Compares the player's current id with this fragment, so the button shows stop only while
    // this particular fragment is the one playing.
    val isPlaying = player.playingId == fragmentId
    // «Как сказал» доступен, только когда фрагмент размещён в тексте и у него есть verbatim;
    // формат — ещё и при выключенном «как сказал».
    val verbatimReady = fragment.placed && fragment.verbatim != null
    // Worked case: placed = true, verbatim present and asSaid = true gives verbatimReady = true
    // and formatEnabled = false. The «Как сказал» chip stays active while the format chip is
    // dimmed and ignores taps.
    val formatEnabled = verbatimReady && !controller.asSaid
    // onGloballyPositioned writes the row's rectangle in window coordinates into
    // controller.panelBounds after layout. This keeps the controller's copy current when the panel
    // moves or resizes.
    Row(
        modifier = Modifier
            .padding(top = 4.dp, bottom = 4.dp)
            .onGloballyPositioned { controller.panelBounds = it.boundsInWindow() },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ── прослушивание: круглая кнопка play/stop и длительность фрагмента;
        // недоступно, если у фрагмента нет аудио
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(18.dp))
                .clickable(
                    enabled = fragment.audioPath != null,
                    onClick = { player.toggle(fragmentId, fragment.audioPath) },
                )
                .padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The 36dp circle is filled with the title colour and the icon is tinted with the
            // surface colour, which inverts the normal text-on-background pairing.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Ds.colors.title, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                DsIcon(
                    if (isPlaying) R.drawable.ic_m_stop else R.drawable.ic_m_play_arrow,
                    contentDescription = if (isPlaying) "Остановить" else "Прослушать",
                    size = 22.dp,
                    tint = Ds.colors.surface,
                )
            }
            // The duration sits inside the same clickable row as the button, so tapping the number
            // also toggles playback.
            Text(
                text = formatTimer(fragment.durationMs),
                color = Ds.colors.title,
                style = chipText.copy(fontWeight = FontWeight.SemiBold),
            )
        }
        // ── тонкий разделитель
        Box(Modifier.size(width = 1.dp, height = 20.dp).background(Ds.colors.outline))
        // ── «как сказал» — переключатель
        PanelChip(
            text = "Как сказал",
            selected = controller.asSaid,
            enabled = verbatimReady,
            onClick = controller::toggleAsSaid,
        )
        // ── формат: чип-якорь и выпадающее меню под ним
        Box(contentAlignment = Alignment.TopStart) {
            // This chip is only an anchor and is never shown as selected. Tapping it sets
            // controller.formatMenu. That single flag drives both the chip's open styling and
            // arrow here and the menu's expanded state below.
            PanelChip(
                text = fragment.format.title,
                selected = false,
                enabled = formatEnabled,
                open = controller.formatMenu,
                dropdown = true,
                onClick = { controller.formatMenu = true },
            )
            // The menu shares this Box with the chip, so the DropdownMenu positions itself
            // relative to the chip. Only onDismiss clears formatMenu here; the other handlers are
            // the controller's own methods, passed by reference.
            FormatMenu(
                expanded = controller.formatMenu,
                current = fragment.format.choice,
                onDismiss = { controller.formatMenu = false },
                onFormat = controller::chooseFormat,
                onRemoveLabel = controller::removeLabel,
                onDelete = controller::deleteFragment,
            )
        }
    }
}

// Чип панели: высота 34dp, радиус 17, паддинги 14/10dp, вес текста 500.
// Обычный — обводка outline и текст iconSecondary; выбранный — заливка title и текст surface;
// с открытым меню — заливка chipFill и текст title. Недоступный — прозрачность 0.4.
@Composable
private fun PanelChip(
    text: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    open: Boolean = false,
    dropdown: Boolean = false,
) {
    val shape = RoundedCornerShape(17.dp)
    // The order of the branches matters: if selected and open are both true, selected wins, giving
    // surface text on a title fill. The same precedence is used for the fill below.
    val textColor = when {
        selected -> Ds.colors.surface
        open -> Ds.colors.title
        else -> Ds.colors.iconSecondary
    }
    // alpha is applied before clip and clickable, so a disabled chip dims as a whole, border and
    // arrow included, yet keeps its layout size. The end padding shrinks to 10dp when an arrow is
    // shown, so the icon sits closer to the edge.
    Row(
        modifier = Modifier
            .height(34.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(shape)
            .then(
                when {
                    // Selected and open chips get a solid fill with no border; only the plain
                    // state draws the 1dp outline, using the same 17dp shape as the clip.
                    selected -> Modifier.background(Ds.colors.title)
                    open -> Modifier.background(Ds.colors.chipFill)
                    else -> Modifier.border(1.dp, Ds.colors.outline, shape)
                },
            )
            .clickable(role = Role.Button, enabled = enabled, onClick = onClick)
            .padding(start = 14.dp, end = if (dropdown) 10.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(text = text, color = textColor, style = chipText)
        // стрелка раскрытия меню — в цвет текста чипа
        if (dropdown) {
            // The arrow takes textColor, so it changes colour together with the label when the
            // chip is selected or open.
            DsIcon(
                if (open) R.drawable.ic_m_expand_less else R.drawable.ic_m_expand_more,
                size = 18.dp,
                tint = textColor,
            )
        }
    }
}

// Меню формата фрагмента: пункты [FragmentFormat.MENU] (название и подсказка под ним,
// галочка слева у текущего), затем «Убрать метку» и «Удалить фрагмент».
// Колонка шириной 264dp, ряды по 57dp, радиус меню 14dp.
@Composable
private fun FormatMenu(
    expanded: Boolean,
    current: FragmentFormat,
    onDismiss: () -> Unit,
    onFormat: (FragmentFormat) -> Unit,
    onRemoveLabel: () -> Unit,
    onDelete: () -> Unit,
) {
    // Visibility depends entirely on the expanded parameter. An outside tap or back press only
    // calls onDismiss, and the caller must clear its flag to close the menu.
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        shape = RoundedCornerShape(14.dp),
        containerColor = Ds.colors.surface,
    ) {
        Column(modifier = Modifier.width(264.dp)) {
            // One 57dp row is drawn per entry of FragmentFormat.MENU, in that list's order. The
            // row matching current by equality is highlighted, and tapping any row passes that
            // entry to onFormat.
            FragmentFormat.MENU.forEach { format ->
                val selected = format == current
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(57.dp)
                        .clickable(onClick = { onFormat(format) })
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // слот 24dp: галочка у текущего формата, у остальных пусто
                    Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
                        // The empty 24dp slot is kept for rows that are not selected, so every
                        // title starts at the same x position.
                        if (selected) {
                            DsIcon(
                                R.drawable.ic_m_check,
                                size = 22.dp,
                                tint = Ds.colors.accent,
                            )
                        }
                    }
                    // текущий формат — акцентом и весом Medium
                    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(
                            text = format.title,
                            color = if (selected) Ds.colors.accent else Ds.colors.title,
                            style = Ds.type.body.copy(
                                lineHeight = 19.sp,
                                fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            ),
                        )
                        // The hint is always muted, whatever the selection state, so only the
                        // title signals the current format.
                        Text(
                            text = format.hint,
                            color = Ds.colors.muted,
                            style = Ds.type.footnote.copy(lineHeight = 16.sp),
                        )
                    }
                }
            }
            // The divider separates the format choices from the two fragment actions that follow.
            // These actions call their handlers directly and do not call onDismiss themselves.
            MenuDivider()
            MenuItem(
                iconRes = R.drawable.ic_m_close,
                title = "Убрать метку",
                onClick = onRemoveLabel,
            )
            MenuItem(
                iconRes = R.drawable.ic_m_delete,
                title = "Удалить фрагмент",
                onClick = onDelete,
                destructive = true,
            )
        }
    }
}

// Карточка с предложением добавить пункты из голосового фрагмента в блок [heading]
// или вставить их новым блоком.
@Composable
fun SmartInsertCard(
    heading: String,
    count: Int,
    verbatim: String,
    onNewBlock: () -> Unit,
    onAdd: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A single shape instance is shared by both shadows and the background, so their outlines
    // match.
    val shape = RoundedCornerShape(18.dp)
    // пустой обработчик: карточка поглощает касания по своей площади
    val absorbTaps = remember { {} }
    // The padding is last in the chain, so the shadows, background and tap absorption cover the
    // full card while the content is inset. The right and bottom insets are 12dp, against 16dp on
    // the left and top.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .figmaShadow(shape, elevation = 1.dp, blur = 3.dp, color = Color(0x14000000))
            .figmaShadow(shape, elevation = 4.dp, blur = 16.dp, color = Color(0x29000000))
            .background(Ds.colors.surface, shape)
            .plainClickable(onClick = absorbTaps)
            .padding(start = 16.dp, top = 16.dp, end = 12.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DsIcon(
                R.drawable.ic_m_auto_awesome,
                size = 22.dp,
                tint = Ds.colors.accent,
            )
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // The noun agrees with count through points(). For example, count = 3 and heading
                // "Покупки" give "Добавить 3 пункта в «Покупки»?".
                Text(
                    text = "Добавить $count ${points(count)} в «$heading»?",
                    color = Ds.colors.title,
                    style = Ds.type.subheadlineStrong.copy(lineHeight = 18.sp),
                )
                // фрагмент цитируется внутри предложения: без пробелов и точек на концах,
                // первая буква — строчная
                val quoted = verbatim.trim().trimEnd('.').let {
                    // Trace: "  Купить хлеб.. " is trimmed to "Купить хлеб..", trimEnd removes
                    // every trailing dot to give "Купить хлеб", and lowering the first character
                    // gives "купить хлеб". A blank verbatim gives an empty string, shown as «».
                    if (it.isEmpty()) it else it[0].lowercase() + it.substring(1)
                }
                // Long quotes are cut off after two lines, so the card's height stays bounded.
                Text(
                    text = "Из голосового: «$quoted»",
                    color = Ds.colors.muted,
                    style = Ds.type.footnote,
                    maxLines = 2,
                )
            }
        }
        // кнопки у правого края: «Новым блоком» — текстовая, «Добавить» — с заливкой accent
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // The text-only button has no fill, but its ripple is clipped to the 19dp pill, which
            // is half of the 38dp height.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .clickable(onClick = onNewBlock)
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Новым блоком",
                    color = Ds.colors.accent,
                    style = Ds.type.subheadlineStrong.copy(lineHeight = 18.sp),
                )
            }
            // background comes before clickable in the chain, so the ripple draws on top of the
            // accent fill, and both stay inside the clipped pill.
            Box(
                modifier = Modifier
                    .height(38.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Ds.colors.accent)
                    .clickable(onClick = onAdd)
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Добавить",
                    color = Color.White,
                    style = Ds.type.subheadlineStrong.copy(lineHeight = 18.sp),
                )
            }
        }
    }
}

/**
 * Picks the Russian plural form of «пункт» for n, by looking at its last two digits and then its
 * last digit.
 */
private fun points(n: Int): String {
    val mod10 = n % 10
    val mod100 = n % 100
    return when {
        // The 11..14 check must come first; otherwise 11 would match mod10 == 1 and become
        // «пункт». Examples: 1 and 21 give «пункт», 3 and 42 give «пункта», 12 and 113 give
        // «пунктов», 0 and 5 give «пунктов». For a negative n, Kotlin's % keeps the sign, so every
        // branch misses and the result is «пунктов».
        mod100 in 11..14 -> "пунктов"
        mod10 == 1 -> "пункт"
        mod10 in 2..4 -> "пункта"
        else -> "пунктов"
    }
}
