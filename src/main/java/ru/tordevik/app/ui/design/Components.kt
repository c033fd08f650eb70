/*
 * Shared Compose pieces of the app's look: icons, buttons, a top bar, a dialog, a switch, menu
 * rows, dividers and a floating bottom dock, all taking colours and text styles from the Ds theme
 * tokens. Several build on one another. DsIcon draws the glyph inside IconButton48, AccentFab,
 * MenuItem and PillHint, and DsDialog's buttons are TextButtonDs. The dock works in two steps:
 * FloatingBottom publishes a backdrop through LocalBackdrop, and the barMaterial modifier used by
 * BarPill reads it, so a pill is blurred only when it sits inside a FloatingBottom whose backdrop
 * is not null.
 */
package ru.tordevik.app.ui.design

import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.ui.nav.actionSize
import ru.tordevik.app.ui.theme.Ds

/** Иконка из drawable; без [tint] — цвет заголовка. */
@Composable
fun DsIcon(
    @DrawableRes icon: Int,
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    tint: Color = Ds.colors.title,
    contentDescription: String? = null,
) {
    // A null contentDescription leaves the icon out of accessibility. The buttons below give their
    // label elsewhere instead.
    Icon(painterResource(icon), contentDescription, modifier.size(size), tint)
}

/** Круглая кнопка-иконка 48dp. */
@Composable
fun IconButton48(
    @DrawableRes icon: Int,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Ds.colors.title,
) {
    // Size, then clip, then clickable makes both the ripple and the touch area the 48dp circle.
    // clickable merges the icon's semantics, so the button is announced by the description set on
    // its icon.
    Box(
        modifier
            .size(48.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { DsIcon(icon, tint = tint, contentDescription = description) }
}

/**
 * Верхняя панель: «назад» (если задан [onBack]), заголовок и слот [actions] справа.
 * [scrolled] — контент уехал под панель: панель получает подложку и нижнюю линию.
 * [scrollable] — крупный заголовок корневого экрана, [centeredTitle] — заголовок по центру.
 */
@Composable
fun TopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    scrolled: Boolean = false,
    modifier: Modifier = Modifier,
    centeredTitle: Boolean = false,
    scrollable: Boolean = false,
    actions: @Composable RowScope.() -> Unit = {},
) {
    // The background comes before statusBarsPadding, so when scrolled the solid backing also fills
    // the area under the status bar.
    Column(
        modifier
            .fillMaxWidth()
            .background(if (scrolled) Ds.colors.barSolid else Color.Transparent)
            .statusBarsPadding(),
    ) {
        // Three layers overlap in this Box: the start row, an optional centred title, and the
        // actions row. The 4dp padding narrows all of them, so each gets 8dp less than the bar's
        // width.
        Box(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 4.dp)) {
            Row(Modifier.align(Alignment.CenterStart), verticalAlignment = Alignment.CenterVertically) {
                // Without a back button, a 12dp spacer takes its place. The title then starts at
                // 16dp (4 + 12) rather than at 56dp (4 + 48 + 4).
                if (onBack != null) IconButton48(R.drawable.ic_m_arrow_back, "Назад", onBack)
                else Spacer(Modifier.width(12.dp))
                // The scrollable flag picks the larger appTitle style only in this start-aligned
                // layout. A centred title always uses barTitle.
                if (!centeredTitle) {
                    // The 104dp end padding caps the title's width before it ellipsizes. For
                    // example, on a 400dp bar with a back button the text gets 400 − 8 − 48 − 4 −
                    // 104 = 236dp; without one it gets 400 − 8 − 12 − 104 = 276dp.
                    Text(
                        title,
                        style = if (scrollable) Ds.type.appTitle else Ds.type.barTitle,
                        color = Ds.colors.title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(start = if (onBack != null) 4.dp else 0.dp, end = 104.dp),
                    )
                }
            }
            // In centred mode the start row holds only the back button or the spacer, and the
            // title is drawn here instead.
            if (centeredTitle) {
                // The same 56dp on both sides keeps the text centred and clear of a back button
                // (4dp + 48dp). On a 400dp bar that leaves 400 − 8 − 112 = 280dp.
                Text(
                    title,
                    style = Ds.type.barTitle,
                    color = Ds.colors.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.align(Alignment.Center).padding(horizontal = 56.dp),
                )
            }
            // As the last child of the Box, the actions row draws over the titles and receives
            // touches first wherever they overlap.
            Row(
                Modifier.align(Alignment.CenterEnd),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            )
        }
        // The divider is always laid out and is only transparent when not scrolled. This keeps the
        // bar's height the same when scrolled changes.
        HorizontalDivider(thickness = 0.5.dp, color = if (scrolled) Ds.colors.hairline else Color.Transparent)
    }
}

/**
 * Диалог подтверждения. Вторая кнопка [secondaryText] (null — её нет) вызывает [onSecondary],
 * а без него — [onDismiss]. [destructive] красит кнопку подтверждения в красный.
 */
@Composable
fun DsDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    secondaryText: String? = "Отмена",
    onSecondary: (() -> Unit)? = null,
) {
    // Only onDismissRequest, which fires on an outside tap or Back, and a secondary click without
    // onSecondary reach onDismiss. onConfirm does not close the dialog; the caller must stop
    // showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = Ds.type.title3, color = Ds.colors.title) },
        text = { Text(message, style = Ds.type.subheadline, color = Ds.colors.labelSecondary) },
        confirmButton = {
            TextButtonDs(confirmText, onConfirm, color = if (destructive) Ds.colors.destructive else Ds.colors.accent)
        },
        dismissButton = secondaryText?.let { text ->
            { TextButtonDs(text, onSecondary ?: onDismiss, color = Ds.colors.muted) }
        },
        shape = RoundedCornerShape(20.dp),
        containerColor = Ds.colors.surface,
    )
}

/** Акцентная кнопка во всю ширину. */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // The 26dp corner radius is half of the 52dp height, so the ends are fully round. Disabled
    // colours stay at the ButtonDefaults values, because only the enabled container and content
    // colours are set.
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.buttonColors(containerColor = Ds.colors.accent, contentColor = Color.White),
    ) { Text(text, style = Ds.type.button) }
}

/** Текстовая кнопка. */
@Composable
fun TextButtonDs(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Ds.colors.accent,
    enabled: Boolean = true,
) {
    // The colour is handed to Text itself, so it is used as is in both the enabled and disabled
    // states, rather than the button's content colour.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text, style = Ds.type.button, color = color)
    }
}

/** Переключатель в цветах палитры. */
@Composable
fun DsSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    // Borders are transparent in both states. Disabled colours are left at the SwitchDefaults
    // values.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        modifier = modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedThumbColor = Color.White,
            checkedTrackColor = Ds.colors.accent,
            checkedBorderColor = Color.Transparent,
            uncheckedThumbColor = Color.White,
            uncheckedTrackColor = Ds.colors.fillTertiary,
            uncheckedBorderColor = Color.Transparent,
        ),
    )
}

/** Пустое состояние: заголовок и пояснение по центру. */
@Composable
fun EmptyState(title: String, message: String, modifier: Modifier = Modifier) {
    // Both lines are centred within the width left after the 32dp side padding, and are spaced 6dp
    // apart.
    Column(
        modifier.fillMaxWidth().padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = Ds.type.emptyTitle, color = Ds.colors.title, textAlign = TextAlign.Center)
        Text(message, style = Ds.type.subheadline, color = Ds.colors.labelSecondary, textAlign = TextAlign.Center)
    }
}

/** Текстовое действие карточки — акцентный текст. */
@Composable
fun SheetAction(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Clip comes before clickable, so the ripple has rounded corners. The padding comes after it,
    // so the touch area is the text plus 28dp of width and 20dp of height.
    Text(
        text,
        style = Ds.type.subheadlineStrong,
        color = Ds.colors.accent,
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
    )
}

/** Круглая акцентная кнопка; [onLongClick] — долгое нажатие. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AccentFab(
    @DrawableRes icon: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    size: Dp = actionSize,
    iconSize: Dp = 26.dp,
) {
    // figmaShadow comes before clip, so the shadow (offset 2dp down, with a shadow-layer radius of
    // 8 / 2 = 4dp) falls outside the circle. A null onLongClick makes combinedClickable act as a
    // plain click. The label sits on the Box because the inner icon has none. The default size is
    // actionSize, the same height BarPill uses, so a FAB and a pill line up in the dock.
    Box(
        modifier
            .size(size)
            .figmaShadow(CircleShape, 2.dp, 8.dp, Ds.colors.accent.copy(alpha = 0.3f))
            .clip(CircleShape)
            .background(Ds.colors.accent)
            .combinedClickable(role = Role.Button, onLongClick = onLongClick, onClick = onClick)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) { DsIcon(icon, size = iconSize, tint = Color.White) }
}

/** Строка выпадающего меню: иконка и текст; [destructive] — красным. */
@Composable
fun MenuItem(@DrawableRes iconRes: Int, title: String, onClick: () -> Unit, destructive: Boolean = false) {
    // One colour serves both the icon and the text, so a destructive item is red throughout.
    val color = if (destructive) Ds.colors.destructive else Ds.colors.title
    // heightIn comes before padding, so the 44dp minimum includes the 10dp vertical padding. A row
    // whose content is only the 20dp icon would measure 40dp and is raised to 44dp.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsIcon(iconRes, size = 20.dp, tint = color)
        Text(title, style = Ds.type.body, color = color)
    }
}

/** Разделитель групп в меню. */
@Composable
fun MenuDivider() {
    HorizontalDivider(Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = Ds.colors.separator)
}

/** Разделитель строк списка, с отступом слева как у текста строки. */
@Composable
fun RowDivider(modifier: Modifier = Modifier) {
    // The caller's modifier goes first, and the 16dp start inset is added inside it.
    HorizontalDivider(modifier.padding(start = 16.dp), thickness = 0.5.dp, color = Ds.colors.separator)
}

/** Плашка-пилюля в плавающем доке (поиск). */
@Composable
fun BarPill(modifier: Modifier = Modifier, onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    // barMaterial clips to the 28dp shape before clickable, so the ripple stays inside the pill.
    // It is blurred only when LocalBackdrop is non-null; otherwise it gets the near-opaque
    // barSolid.
    Row(
        modifier
            .height(actionSize)
            .barMaterial(RoundedCornerShape(28.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Подсказка внутри [BarPill]: иконка и текст-приглашение. */
@Composable
fun PillHint(scope: RowScope, @DrawableRes icon: Int, text: String) = with(scope) {
    // The scope is passed in because weight exists only on RowScope. The hint text takes all the
    // width left in the pill and ellipsizes, so anything added after it ends up at the end.
    DsIcon(icon, size = 22.dp, tint = Ds.colors.muted)
    Text(
        text,
        style = Ds.type.body,
        color = Ds.colors.placeholder,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
    )
}

/**
 * Плавающий док у нижнего края: [content] прижат книзу, а материал его плашек размывает
 * [backdrop] (null — без размытия).
 */
@Composable
fun FloatingBottom(backdrop: Backdrop?, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The Box fills the whole screen and pins content to the bottom centre. Providing the
    // backdrop, even when it is null, is what barMaterial reads in every pill inside.
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        CompositionLocalProvider(LocalBackdrop provides backdrop) { content() }
    }
}
