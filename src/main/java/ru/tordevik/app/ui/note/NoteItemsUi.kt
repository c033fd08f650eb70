/*
 * Renders a note's tasks and an auto-completion question card in Compose, and builds the reminder
 * captions they show. planText asks ReminderPlan for signals for one item, using the system zone
 * and the current reminder preferences, then trims the text it returns; remindText uses it for the
 * note's primary item only when the note is in plan mode. ItemsCard turns note.items into private
 * ItemRow rows, binding each item into the callbacks it passes down. QuestionCard lays out the
 * question with AnswerChip buttons, and liveQuestion decides whether a stored question still
 * applies. These composables only report taps through callbacks; callers own the data and its
 * changes.
 */
package ru.tordevik.app.ui.note

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZoneId
import ru.tordevik.app.R
import ru.tordevik.app.data.AiQuestion
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.data.NoteItems
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.ReminderPlan
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.theme.Ds

/** Прогноз напоминаний для одного дела по графику [ReminderPlan]: без префикса «Напомню: »
 * и с заглавной буквы. null — если прогноза нет. */
fun planText(item: NoteItem, now: Long = System.currentTimeMillis()): String? {
    // The zone is read once so that signals and describe work in the same zone.
    val zone = ZoneId.systemDefault()
    // When describe returns null, the safe calls pass null straight through. Otherwise a leading
    // prefix is removed and the first character is uppercased, so "Напомню: завтра" becomes
    // "Завтра".
    return ReminderPlan.describe(
        ReminderPlan.signals(item, now, zone, Settings.reminderPrefs()), now, zone,
    )?.removePrefix("Напомню: ")?.replaceFirstChar { it.uppercase() }
}

/** Подпись напоминания карточки. В режиме «по плану» (-2) — прогноз главного дела,
 * а если его нет — «По плану». */
fun remindText(note: Note, event: Boolean): String {
    // Any value other than REMIND_AUTO goes straight to remindLabel, with no plan lookup.
    if (note.remindBeforeMin != Note.REMIND_AUTO) return remindLabel(note.remindBeforeMin, event)
    // If there is no primary item, the auto value itself is handed to remindLabel.
    val primary = NoteItems.primary(note.items)
        ?: return remindLabel(note.remindBeforeMin, event)
    // A primary item exists but has no forecast, so the fixed plan caption is shown instead.
    return planText(primary) ?: "По плану"
}

/** Вопрос, который ещё можно задать: жив (не протух) и его дело ещё в списке. */
fun Note.liveQuestion(now: Long = System.currentTimeMillis()): AiQuestion? =
    aiQuestion?.takeIf { !it.expired(now) && items.any { i -> i.id == it.itemId } }

/** Секция «Дела из заметки»: строки дел с разделителями. */
@Composable
fun ItemsCard(
    note: Note,
    onToggle: (NoteItem) -> Unit,
    onDue: (NoteItem) -> Unit,
    onRemove: (NoteItem) -> Unit,
) {
    // The section title sits outside the card, above it.
    Text(
        "Дела из заметки",
        color = Ds.colors.muted,
        style = Ds.type.footnote,
        modifier = Modifier.padding(start = 4.dp, bottom = 6.dp),
    )
    HeaderCard {
        // A divider is drawn only before rows after the first, so n items give n − 1 dividers. An
        // empty list gives an empty card.
        note.items.forEachIndexed { i, item ->
            if (i > 0) CardDivider()
            ItemRow(
                item = item,
                onToggle = { onToggle(item) },
                onDue = { onDue(item) },
                onRemove = { onRemove(item) },
            )
        }
    }
}

/**
 * A tap anywhere on the row calls onDue. The checkbox and the remove button have their own
 * clickable modifiers, which take the taps that land inside them.
 */
@Composable
private fun ItemRow(
    item: NoteItem,
    onToggle: () -> Unit,
    onDue: () -> Unit,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onDue)
            .padding(start = 14.dp, end = 6.dp, top = 10.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Событие — неинтерактивная метка-полоса, остальное дело — чекбокс.
        Box(Modifier.size(24.dp), contentAlignment = Alignment.Center) {
            // An event gets a plain coloured bar with no click handler, so onToggle cannot be
            // reached for it.
            if (item.isEvent) {
                Box(
                    Modifier.width(4.dp).height(22.dp)
                        .clip(RoundedCornerShape(2.dp)).background(Ds.colors.event),
                )
            } else {
                // A done item is a filled accent circle with a check mark; an open item is a muted
                // outline ring.
                Box(
                    Modifier.size(22.dp)
                        .clip(CircleShape)
                        .clickable(role = Role.Checkbox, onClick = onToggle)
                        .then(
                            if (item.done) Modifier.background(Ds.colors.accent)
                            else Modifier.border(2.dp, Ds.colors.muted, CircleShape),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    if (item.done) {
                        DsIcon(R.drawable.ic_m_check, size = 16.dp, tint = Ds.colors.surface)
                    }
                }
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Done items are struck through and greyed, and long text is cut after two lines.
            Text(
                item.text,
                color = if (item.done) Ds.colors.labelSecondary else Ds.colors.title,
                style = Ds.type.body,
                textDecoration = if (item.done) TextDecoration.LineThrough else null,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Copying dueAt into a local val lets the branches after the null check use it as
            // non-null.
            val when_ = item.dueAt
            // listOfNotNull drops a null place and the mute part when mute is off. For example, no
            // due date, no place and mute on gives "Без срока, без напоминания".
            Text(
                text = listOfNotNull(
                    when {
                        // Branch order matters: a missing date is checked first, and a suggested
                        // date wins over the all-day form.
                        when_ == null -> "Без срока"
                        // Авто-дата ещё не подтверждена — помечаем её как предложенную.
                        item.suggested -> "Предложено: ${noteDateLabel(when_)}"
                        // All-day items keep only the text before the first comma, so the label
                        // "A, B" becomes "A". A label with no comma is kept whole.
                        item.allDay -> noteDateLabel(when_).substringBefore(",")
                        else -> noteDateLabel(when_)
                    },
                    item.place,
                    if (item.mute) "без напоминания" else null,
                ).joinToString(", "),
                color = Ds.colors.muted,
                style = Ds.type.footnote,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Прогноз напоминаний: не для дел без напоминания и не для выполненных.
            (if (!item.mute && !item.done) planText(item) else null)?.let { bell ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The bell row appears only when planText returns text for an item that is
                    // neither muted nor done.
                    DsIcon(R.drawable.ic_m_notifications, size = 14.dp, tint = Ds.colors.muted)
                    Text(
                        bell,
                        color = Ds.colors.muted,
                        style = Ds.type.footnote,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The remove button has a 40dp touch target around an 18dp icon.
        Box(
            Modifier.size(40.dp).clip(CircleShape)
                .clickable(role = Role.Button, onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            DsIcon(
                R.drawable.ic_m_close, size = 18.dp, tint = Ds.colors.labelTertiary,
                contentDescription = "Убрать из дел",
            )
        }
    }
}

/** Карточка с вопросом авто-дополнения по делу: варианты ответа, «Другая дата» и «Не сейчас». */
@Composable
fun QuestionCard(
    question: AiQuestion,
    item: NoteItem?,
    onOption: (AiQuestion.Option) -> Unit,
    onOtherDate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The card background is the accent colour at 10% alpha, clipped to rounded corners.
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Ds.colors.accent.copy(alpha = 0.10f))
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            QuestionBadge()
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(question.text, color = Ds.colors.title, style = Ds.type.body)
                // When item is null, only the question text is shown.
                item?.let {
                    Text(
                        it.text,
                        color = Ds.colors.muted,
                        style = Ds.type.footnote,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every option becomes a primary chip that passes its own option to onOption.
            question.options.forEach { o -> AnswerChip(o.label, primary = true) { onOption(o) } }
            // «Другая дата» — если у дела уже есть срок или какой-то вариант ставит срок.
            if (item?.dueAt != null || question.options.any { it.setDue }) {
                AnswerChip("Другая дата", primary = false, onClick = onOtherDate)
            }
            // "Не сейчас" is always offered, whatever the options are.
            AnswerChip("Не сейчас", primary = false, onClick = onDismiss)
        }
    }
}

@Composable
private fun AnswerChip(label: String, primary: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the fill and the touch ripple follow the
    // rounded shape. Padding comes after clickable, so the padded area also responds to taps.
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Ds.colors.surface)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (primary) Ds.colors.accent else Ds.colors.muted,
        style = Ds.type.subheadlineStrong,
    )
}

/** Маленький знак вопроса — метка авто-дополнения. */
@Composable
fun QuestionBadge(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, and the fixed size, clip and background are chained
    // after it.
    Box(
        modifier = modifier
            .size(20.dp)
            .clip(CircleShape)
            .background(Ds.colors.accent),
        contentAlignment = Alignment.Center,
    ) {
        // The explicit fontSize and lineHeight override the values in style. A line height equal
        // to the font size keeps the glyph centred inside the 20dp circle.
        Text(
            "?",
            color = Ds.colors.surface,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            lineHeight = 13.sp,
            style = Ds.type.subheadlineStrong,
        )
    }
}
