package ru.tordevik.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import ru.tordevik.app.R
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.DsSwitch
import ru.tordevik.app.ui.theme.Ds

/** Секция: заголовок, необязательная подпись и скруглённый контейнер на фоне [Ds.colors.group]. */
@Composable
fun Section(
    title: String,
    hint: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The title sits 2 dp above a hint, or 10 dp above the container when there is none; the
    // hint then adds its own 10 dp, so the gap to the container stays 10 dp either way.
    Text(
        text = title,
        style = Ds.type.title3,
        color = Ds.colors.title,
        modifier = Modifier.padding(start = 4.dp, bottom = if (hint != null) 2.dp else 10.dp, top = 28.dp),
    )
    if (hint != null) {
        Text(
            text = hint,
            style = Ds.type.footnote,
            color = Ds.colors.muted,
            modifier = Modifier.padding(start = 4.dp, bottom = 10.dp),
        )
    }
    // clip comes before background, otherwise the group colour would be drawn with square corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Ds.colors.group),
    ) { content() }
}

/** Разделитель внутри секции с отступом слева. */
@Composable
fun Divider() = Box(
    Modifier
        .padding(start = 16.dp)
        .fillMaxWidth()
        .height(1.dp)
        .background(Ds.colors.separator))

/** Заголовок и пометка строки настройки — стэк слева, общий для всех строк настроек. */
@Composable
fun RowText(title: String, subtitle: String?, modifier: Modifier) = Column(
    modifier,
    verticalArrangement = Arrangement.spacedBy(2.dp),
) {
    Text(title, style = Ds.type.body, color = Ds.colors.labelPrimary)
    if (subtitle != null) Text(subtitle, style = Ds.type.footnote, color = Ds.colors.labelSecondary)
}

/** Строка-переключатель во всю ширину: тогл прижат к краю, нажатие на строку переключает его. */
@Composable
fun SwitchRow(title: String, subtitle: String?, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width the switch leaves over, which keeps the switch at
        // the end edge; long titles wrap instead of pushing it off.
        RowText(title, subtitle, Modifier.weight(1f).padding(end = 12.dp))
        DsSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Строка-статус. Пока не готово — справа текст [actionLabel], нажатие вызывает [onAction].
 * Когда готово — галочка; если задан [onInfo], рядом пометка «Убрать», а нажатие
 * вызывает [onInfo], иначе строка не нажимается.
 */
@Composable
fun StatusRow(
    title: String,
    hint: String?,
    done: Boolean,
    actionLabel: String,
    onAction: () -> Unit,
    onInfo: (() -> Unit)? = null,
) {
    // When done without onInfo this is null, so the row gets no clickable modifier and shows no
    // ripple; when done with onInfo, a tap tells how to remove instead of repeating the action.
    val onClick: (() -> Unit)? = if (done) onInfo else onAction
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(title, hint, Modifier.weight(1f).padding(end = 12.dp))
        if (done) {
            DsIcon(R.drawable.ic_m_check, contentDescription = "Подключено", tint = Ds.colors.accent, size = 22.dp)
            if (onInfo != null) Text("Убрать", style = Ds.type.subheadline, color = Ds.colors.labelSecondary, modifier = Modifier.padding(start = 10.dp))
        } else {
            Text(actionLabel, style = Ds.type.subheadlineStrong, color = Ds.colors.accent)
        }
    }
}

/**
 * Строка-переход: нажатие вызывает [onClick]. Справа необязательное значение [badge],
 * затем текст [actionLabel] или, если его нет, стрелка.
 */
@Composable
fun LinkRow(
    label: String,
    summary: String? = null,
    badge: String? = null,
    actionLabel: String? = null,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(label, summary, Modifier.weight(1f).padding(end = 8.dp))
        if (badge != null) {
            Text(badge, style = Ds.type.subheadline, color = Ds.colors.labelSecondary, modifier = Modifier.padding(end = 4.dp))
        }
        // A given action replaces the chevron; badge is shown in both cases.
        if (actionLabel != null) {
            Text(actionLabel, style = Ds.type.subheadlineStrong, color = Ds.colors.accent, modifier = Modifier.padding(start = 6.dp))
        } else {
            DsIcon(R.drawable.ic_m_chevron_right, tint = Ds.colors.labelTertiary, size = 20.dp)
        }
    }
}

/** Информационная строка: без действия — просто состояние, только чтение. */
@Composable
fun InfoRow(title: String, hint: String) = RowText(
    title,
    hint,
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
)
