package ru.tordevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.coroutineScope
import ru.tordevik.app.data.Prep
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.MorningScheduler
import ru.tordevik.app.reminder.NotificationAccess
import ru.tordevik.app.reminder.PromptScheduler
import ru.tordevik.app.reminder.ReminderReceiver
import ru.tordevik.app.reminder.ReminderScheduler
import ru.tordevik.app.reminder.ReviewScheduler
import ru.tordevik.app.ui.design.NotificationsOffCard
import ru.tordevik.app.ui.design.QuietModeCard
import ru.tordevik.app.ui.design.RepeatArrowPointerInput
import ru.tordevik.app.ui.design.Segmented
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.rememberEnableNotifications
import ru.tordevik.app.ui.design.rememberNotificationsEnabled
import ru.tordevik.app.ui.design.rememberQuietMode
import ru.tordevik.app.ui.profile.Divider
import ru.tordevik.app.ui.profile.InfoRow
import ru.tordevik.app.ui.profile.LinkRow
import ru.tordevik.app.ui.profile.ReturnChannel
import ru.tordevik.app.ui.profile.RowText
import ru.tordevik.app.ui.profile.Section
import ru.tordevik.app.ui.profile.SwitchRow
import ru.tordevik.app.ui.theme.Ds

/** «15 мин», «1 ч», «1 ч 30 мин». */
internal fun minutesLabel(min: Int): String = when {
    min < 60 -> "$min мин"
    min % 60 == 0 -> "${min / 60} ч"
    else -> "${min / 60} ч ${min % 60} мин"
}

private fun clock(hour: Int, minute: Int) = "%d:%02d".format(hour, minute)

/** Время суток, сдвинутое на [step] минут по кругу. */
private fun shifted(hour: Int, minute: Int, step: Int): Pair<Int, Int> {
    val total = Math.floorMod(hour * 60 + minute + step, 24 * 60)
    return total / 60 to total % 60
}

/**
 * «Напоминания»: о сроках задач и событий, подготовка заранее, будильник на дела, мягкие
 * напоминания о висящих делах, утренняя сводка и вечерние итоги, «Что у тебя на уме?».
 * Сверху — карточка, если уведомления выключены или их глушит «Не беспокоить».
 */
@Composable
fun ReminderSettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val notificationsOn = rememberNotificationsEnabled()
    val enableNotifications = rememberEnableNotifications("reminder_settings")
    val quiet = rememberQuietMode(ReminderReceiver.CHANNEL_ID)
    val openChannel = remember(ctx) { ReminderChannelOpener(ctx) }
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar("Напоминания", onBack, scrolled = scroll.value > 0)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
        ) {
            if (!notificationsOn.value) {
                NotificationsOffCard(enableNotifications)
            } else if (quiet.value) {
                QuietModeCard(onAllow = openChannel)
            }

            Section(ReturnChannel.DUE_REMINDERS.title, ReturnChannel.DUE_REMINDERS.hint) {
                SwitchRow("Задачи", null, Settings.taskRemindEnabled) { Settings.setTaskRemindOn(it) }
                if (Settings.taskRemindEnabled) {
                    MinutesChoice(listOf(5, 10, 15, 30, 60), Settings.taskRemindMin) { Settings.setTaskRemind(it) }
                }
                Divider()
                SwitchRow("События", null, Settings.eventRemindEnabled) { Settings.setEventRemindOn(it) }
                if (Settings.eventRemindEnabled) {
                    MinutesChoice(listOf(10, 15, 30, 60, 120), Settings.eventRemindMin) { Settings.setEventRemind(it) }
                }
                Divider()
                SwitchRow("Заметки", "«Напомнить» у обычной заметки", Settings.noteRemindEnabled) {
                    Settings.setNoteRemindOn(it)
                }
            }

            Section("Подготовка", "За сколько до начала напомнить собраться") {
                StepperRow(Prep.CALL.label, null, minutesLabel(Settings.prepCallMin),
                    { Settings.setPrep(Prep.CALL, (Settings.prepCallMin - 5).coerceAtLeast(5)) },
                    { Settings.setPrep(Prep.CALL, (Settings.prepCallMin + 5).coerceAtMost(120)) })
                Divider()
                StepperRow(Prep.OUTING.label, null, minutesLabel(Settings.prepOutingMin),
                    { Settings.setPrep(Prep.OUTING, (Settings.prepOutingMin - 15).coerceAtLeast(15)) },
                    { Settings.setPrep(Prep.OUTING, (Settings.prepOutingMin + 15).coerceAtMost(480)) })
                Divider()
                StepperRow(Prep.TRAVEL.label, null, minutesLabel(Settings.prepTravelMin),
                    { Settings.setPrep(Prep.TRAVEL, (Settings.prepTravelMin - 30).coerceAtLeast(30)) },
                    { Settings.setPrep(Prep.TRAVEL, (Settings.prepTravelMin + 30).coerceAtMost(1440)) })
                Divider()
                SwitchRow("Напомнить накануне", "Заранее: «Завтра в …»", Settings.prepRecall) { Settings.saveRecall(it) }
            }

            Section("Будильник") {
                SwitchRow(ReturnChannel.ALARM.title, ReturnChannel.ALARM.hint, Settings.alarmEvents) { on ->
                    ReminderScheduler.setAlarmEvents(ctx, on, "reminder_settings")
                    // Будильнику нужны уведомления и показ поверх экрана блокировки.
                    if (on) NotificationAccess.ensureAlarmAccess(ctx, enableNotifications)
                }
                Divider()
                LinkRow(
                    label = "Проверить",
                    summary = if (Settings.alarmEvents) "Будильник зазвонит через несколько секунд"
                    else "Напоминание придёт через несколько секунд",
                    onClick = { ReminderScheduler.scheduleTest(ctx, Settings.alarmEvents) },
                )
            }

            Section("Если дело висит") {
                SwitchRow("Просроченные", "Напомню о деле, которое не закрыто в срок", Settings.nudgeOverdue) {
                    Settings.saveNudgeOverdue(it)
                }
                Divider()
                SwitchRow("Дела на сегодня", "Дела на весь день — одним напоминанием", Settings.nudgeToday) {
                    Settings.saveNudgeToday(it)
                }
                if (Settings.nudgeToday) {
                    StepperRow("Во сколько", null, clock(Settings.todayHour, 0),
                        { Settings.saveTodayHour(Math.floorMod(Settings.todayHour - 1, 24)) },
                        { Settings.saveTodayHour((Settings.todayHour + 1) % 24) })
                }
                Divider()
                SwitchRow("Вернуться к заметке", "Если давно не заглядывал — напомню о незаконченном", Settings.nudgeComeback) {
                    Settings.saveNudgeComeback(it)
                }
            }

            Section("Сводки") {
                SwitchRow("Утром", "Дела на день в одном уведомлении", Settings.morningEnabled) {
                    Settings.setMorningOn(it)
                    MorningScheduler.scheduleNext(ctx)
                }
                if (Settings.morningEnabled) {
                    TimeRow(Settings.morningHour, Settings.morningMinute) { h, m ->
                        Settings.setMorningTime(h, m)
                        MorningScheduler.scheduleNext(ctx)
                    }
                }
                Divider()
                SwitchRow("Вечером", "Итоги дня: что записал сегодня", Settings.reviewEnabled) {
                    Settings.setReviewOn(it)
                    ReviewScheduler.scheduleNext(ctx)
                }
                if (Settings.reviewEnabled) {
                    TimeRow(Settings.reviewHour, Settings.reviewMinute) { h, m ->
                        Settings.setReviewTime(h, m)
                        ReviewScheduler.scheduleNext(ctx)
                    }
                }
            }

            Section("Повод записать") {
                SwitchRow(ReturnChannel.MIND_PROMPT.title, ReturnChannel.MIND_PROMPT.hint, Settings.promptEnabled) {
                    Settings.setPromptOn(it)
                    PromptScheduler.scheduleNext(ctx)
                }
            }

            Section("И ещё") {
                InfoRow(ReturnChannel.TASKS.title, ReturnChannel.TASKS.hint)
                Divider()
                InfoRow(ReturnChannel.CHAT.title, ReturnChannel.CHAT.hint)
            }
        }
    }
}

/** Выбор «за сколько минут» из готовых вариантов. */
@Composable
private fun MinutesChoice(options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    Segmented(
        options = options,
        selected = selected,
        label = { minutesLabel(it) },
        onSelect = onSelect,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
    )
}

@Composable
private fun TimeRow(hour: Int, minute: Int, onChange: (Int, Int) -> Unit) {
    StepperRow("Во сколько", null, clock(hour, minute),
        { val (h, m) = shifted(hour, minute, -15); onChange(h, m) },
        { val (h, m) = shifted(hour, minute, 15); onChange(h, m) })
}

/** Строка со значением и кнопками «−»/«+»; удержание кнопки повторяет шаг. */
@Composable
private fun StepperRow(title: String, subtitle: String?, value: String, onMinus: () -> Unit, onPlus: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowText(title, subtitle, Modifier.weight(1f).padding(end = 8.dp))
        StepArrow("−", "Меньше: $title", onMinus)
        Text(
            value,
            style = Ds.type.subheadlineStrong,
            color = Ds.colors.title,
            textAlign = TextAlign.Center,
            modifier = Modifier.width(88.dp),
        )
        StepArrow("+", "Больше: $title", onPlus)
    }
}

@Composable
private fun StepArrow(symbol: String, description: String, onStep: () -> Unit) {
    val step = rememberUpdatedState(onStep)
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(Ds.colors.field)
            .semantics {
                contentDescription = description
                role = Role.Button
            }
            .pointerInput(Unit) { coroutineScope { RepeatArrowPointerInput(this@pointerInput, step)(this) } },
        contentAlignment = Alignment.Center,
    ) { Text(symbol, style = Ds.type.headline, color = Ds.colors.accent) }
}
