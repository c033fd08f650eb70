/*
 * Builds the editor's formatting controls: a bottom bar that picks the current line's type next to
 * a dictation button, and a floating menu shown over a text selection. StylePanel keeps no
 * selection state of its own. It draws one StyleButton per STYLE_OPTIONS entry, highlights the one
 * matching `active`, and reports taps through onType. SelectionMenu reads the pending request from
 * SelectionMenuState, places a popup against the host layout, and runs copy, bold, ask and cut
 * itself through RichEditorState, closing the menu each time. Other context menu items run their
 * own onClick with menu.session. MenuText and MenuIcon are the shared cells of that menu.
 */
package ru.tordevik.app.ui.note

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuItem
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuKeys
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.data.LineType
import ru.tordevik.app.ui.design.AccentFab
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.barMaterial
import ru.tordevik.app.ui.design.figmaShadow
import ru.tordevik.app.ui.theme.Ds
import ru.tordevik.app.ui.theme.Inter

/**
 * List order is the left-to-right button order. TEXT and HEADING draw "Aa" and need no icon. Every
 * other entry must carry a non-null icon, because StyleButton force-unwraps it.
 */
private val STYLE_OPTIONS = listOf(
    StyleOption(LineType.TEXT, "Текст"),
    StyleOption(LineType.HEADING, "Заголовок"),
    StyleOption(LineType.BULLET, "Список", R.drawable.ic_m_format_list_bulleted),
    StyleOption(LineType.CHECK, "Чек-лист", R.drawable.ic_m_checklist),
    StyleOption(LineType.QUOTE, "Цитата", R.drawable.ic_m_format_quote),
)

/**
 * Shared by MenuText and the "Спросить" label so the text cells in the selection menu match. It
 * uses the same font settings as the TEXT button's glyph.
 */
private val menuText = TextStyle(
    fontFamily = Inter,
    fontWeight = FontWeight.Medium,
    fontSize = 15.sp,
)

@Composable
fun StylePanel(
    active: LineType,
    onType: (LineType) -> Unit,
    onMic: () -> Unit,
    onMicHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .fillMaxWidth()
            .padding(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill is 48dp high, the same as the mic FAB, so both centre on one line.
        Row(
            Modifier.height(48.dp).barMaterial(
                RoundedCornerShape(24.dp),
            ).padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            STYLE_OPTIONS.forEach {
                // The list holds distinct types, so at most one button is highlighted. If `active`
                // is a type not listed here, none is.
                StyleButton(it, active = it.type == active, onClick = { onType(it.type) })
            }
        }

        AccentFab(
            R.drawable.ic_m_mic,
            "Надиктовать",
            onMic,
            onLongClick = onMicHold,
            size = 48.dp,
            iconSize = 22.dp,
        )
    }
}

@Composable
private fun StyleButton(option: StyleOption, active: Boolean, onClick: () -> Unit) {
    // Per-button flag that decides whether the long-press label popup is in composition.
    val hint = remember { mutableStateOf(false) }
    // The active button is inverted: a surface-coloured glyph on a title-coloured fill.
    val tint = if (active) Ds.colors.surface else Ds.colors.iconSecondary
    // A tap only reports the type and a long press only raises the hint. onClickLabel gives
    // accessibility services the option's name.
    Box(
        Modifier
            .size(44.dp, 40.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(if (active) Ds.colors.title else Color.Transparent)
            .combinedClickable(
                onClick = onClick,
                onLongClick = { hint.value = true },
                onClickLabel = option.label,
                role = Role.Button,
            ),
        contentAlignment = Alignment.Center,
    ) {
        when (option.type) {
            LineType.TEXT -> Text(
                "Aa",
                style = TextStyle(
                    fontFamily = Inter,
                    fontWeight = FontWeight.Medium,
                    fontSize = 15.sp,
                ),
                color = tint,
            )

            LineType.HEADING -> Text(
                "Aa",
                style = TextStyle(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 19.sp),
                color = tint,
            )

            else -> DsIcon(option.icon!!, size = 22.dp, tint = tint, contentDescription = option.label)
        }

        // Long press shows the label above the button for a short time
        if (hint.value) {
            // Starts when the hint enters composition. After 1500 ms it clears the flag, which
            // removes this branch and cancels the effect. A second long press while the label is
            // showing finds the flag already true, so the timer is not restarted.
            LaunchedEffect(Unit) {
                delay(1500)
                hint.value = false
            }
            // The 8dp gap is converted to pixels because the position provider works in integer
            // pixels.
            val offset = with(LocalDensity.current) { 8.dp.roundToPx() }
            Popup(
                popupPositionProvider = AboveProvider(offset),
                onDismissRequest = { hint.value = false },
            ) {
                Text(
                    option.label,
                    modifier = Modifier
                        .background(Ds.colors.title, RoundedCornerShape(8.dp))
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = Ds.colors.surface,
                    style = Ds.type.footnoteStrong,
                )
            }
        }
    }
}

@Composable
fun SelectionMenu(
    menu: SelectionMenuState,
    editor: RichEditorState,
    host: LayoutCoordinates?,
    onAsk: (String) -> Unit,
) {
    // Nothing is drawn while there is no request, no host coordinates, or a detached host.
    val request = menu.request ?: return
    val coordinates = host ?: return
    if (!coordinates.isAttached) return

    // These are the selection bounds measured from the host. The position provider adds them to
    // the popup anchor's window offset, so the host and this popup's parent layout are expected to
    // share an origin.
    val anchor = request.contentBounds(coordinates)
    // Only TextContextMenuItem components are kept, so other component kinds are dropped.
    val actions = request.data().components.filterIsInstance<TextContextMenuItem>()
    // Whether the system offered Copy picks the layout. With Copy, the custom copy/bold/ask bar is
    // shown. Without it, every offered item is shown as a plain text button.
    val hasCopyAction = actions.any { it.key == TextContextMenuKeys.CopyKey }
    val context = LocalContext.current
    // Copies editor.selectedText() instead of calling the platform Copy item. If the clipboard
    // service is unavailable, nothing is copied and no error is raised.
    fun copy() {
        context.getSystemService(ClipboardManager::class.java)
            ?.setPrimaryClip(ClipData.newPlainText("text", editor.selectedText()))
    }

    val density = LocalDensity.current
    val gap = with(density) { 8.dp.roundToPx() }
    val safeTop = with(density) { 96.dp.roundToPx() }
    val dropHandle = with(density) { 28.dp.roundToPx() }
    // Centred above the selection; placed below it when it would come too close to the top
    val position = remember(anchor) {
        object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                // Example with anchorBounds.left 0, selection centre 540, popup width 400, window
                // width 1080 and gap 24: x = 340, which lies within [24, 656]. A centre of 100
                // gives -100, which is clamped to 24. If the popup is wider than the window minus
                // both gaps, coerceAtLeast keeps the upper bound at least gap, so coerceIn stays
                // valid and x = gap.
                val centerX = anchorBounds.left + anchor.center.x.toInt()
                val width = popupContentSize.width
                val x = (centerX - width / 2).coerceIn(
                    gap,
                    (windowSize.width - width - gap).coerceAtLeast(gap),
                )
                // Example with selection top 200, popup height 144 and gap 24: y = 32. That is
                // below safeTop (288 at 3x density), so the popup flips to selection bottom 260 +
                // dropHandle 84 = 344.
                val y = anchorBounds.top + anchor.top.toInt() - popupContentSize.height - gap
                return IntOffset(x, if (y < safeTop) anchorBounds.top + anchor.bottom.toInt() + dropHandle else y)
            }
        }
    }

    // A non-focusable popup leaves focus with the editor. Dismissal clears the request through
    // menu.close().
    Popup(
        popupPositionProvider = position,
        onDismissRequest = { menu.close() },
        properties = PopupProperties(focusable = false),
    ) {
        // Lives inside the popup content, so the overflow list starts closed each time the popup
        // is composed again.
        val moreOpen = remember { mutableStateOf(false) }
        val shape = RoundedCornerShape(12.dp)
        // Both shadows come before clip, so the clip to the rounded shape does not cut them off.
        Row(
            Modifier
                .height(48.dp)
                .figmaShadow(shape, elevation = 1.dp, blur = 3.dp, color = Color(0x14000000))
                .figmaShadow(shape, elevation = 3.dp, blur = 12.dp, color = Color(0x29000000))
                .clip(shape)
                .background(Ds.colors.surface)
                .padding(horizontal = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (hasCopyAction) {
                MenuText("Копировать") {
                    copy()
                    menu.close()
                }
                MenuIcon(R.drawable.ic_m_format_bold, "Жирный") {
                    // Bold is applied to the editor's current selection before the menu closes.
                    editor.toggleBold()
                    menu.close()
                }
                Row(
                    Modifier
                        .fillMaxHeight()
                        .clickable(role = Role.Button) {
                            // The text is read at tap time, so it reflects the selection at that
                            // moment.
                            onAsk(editor.selectedText())
                            menu.close()
                        }
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DsIcon(R.drawable.ic_m_auto_awesome, size = 18.dp, tint = Ds.colors.accent)
                    Text("Спросить", color = Ds.colors.accent, style = menuText)
                }

                // The Box anchors the DropdownMenu to the "Ещё" button.
                Box(contentAlignment = Alignment.TopStart) {
                    MenuIcon(
                        R.drawable.ic_m_more_vert,
                        "Ещё",
                        width = 40,
                    ) { moreOpen.value = true }
                    DropdownMenu(
                        expanded = moreOpen.value,
                        onDismissRequest = { moreOpen.value = false },
                        containerColor = Ds.colors.surface,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Column(
                            Modifier.width(200.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // Copy is left out because the bar already shows it. The remaining
                            // items keep the system's order.
                            actions.filter { it.key != TextContextMenuKeys.CopyKey }.forEach {
                                Box(
                                    Modifier
                                        .fillMaxWidth()
                                        .height(48.dp)
                                        .clickable {
                                            moreOpen.value = false
                                            // Cut reuses the local copy() and then
                                            // deleteSelection(), so it fills the clipboard the
                                            // same way as the Copy button. Every other item gets
                                            // menu.session and is not closed here.
                                            if (it.key == TextContextMenuKeys.CutKey) {
                                                copy()
                                                editor.deleteSelection()
                                                menu.close()
                                            } else {
                                                it.onClick(menu.session)
                                            }
                                        }
                                        .padding(horizontal = 16.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    Text(it.label, color = Ds.colors.title, style = Ds.type.body)
                                }
                            }
                        }
                    }
                }
            } else {
                // Each offered item becomes a text button that runs its own onClick. Nothing here
                // closes the menu.
                actions.forEach { MenuText(it.label) { it.onClick(menu.session) } }
            }
        }
    }
}

/**
 * The cell fills the bar's height, so the whole 48dp strip is clickable.
 */
@Composable
private fun MenuText(text: String, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxHeight()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = Ds.colors.title,
            style = menuText,
        )
    }
}

/**
 * Width is in dp as an Int. The default is 46, and the overflow button passes 40.
 */
@Composable
private fun MenuIcon(
    icon: Int,
    label: String,
    width: Int = 46,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .fillMaxHeight()
            .width(width.dp)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The resource id is compared, so only the overflow icon gets the secondary tint.
        val tint =
            if (icon == R.drawable.ic_m_more_vert) Ds.colors.iconSecondary else Ds.colors.title
        DsIcon(icon, size = 22.dp, tint = tint, contentDescription = label)
    }
}
