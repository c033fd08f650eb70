/*
 * Builds the settings screen and the "About" screen from global state. The code reads Account,
 * Settings, Backend and NotesStore directly while composing, and leaves navigation to the
 * callbacks it is given. ProfileScreen stacks an account card, an optional background-access card,
 * grouped link and switch rows, and destructive account buttons. Those buttons only set local
 * flags, and the flags make the confirmation dialogs appear after the main column. AboutScreen
 * shows the version, links and SyncDetails. Both the sync line and the sync details start a sync
 * through Backend.syncNow, and the private time helper formats their timestamps.
 */
package ru.tordevik.app.ui.profile

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.tordevik.app.R
import ru.tordevik.app.api.Account
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.AuthStore
import ru.tordevik.app.api.Backend
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.BackgroundAccess
import ru.tordevik.app.ui.DeleteAccountDialog
import ru.tordevik.app.ui.SignOutDialog
import ru.tordevik.app.ui.providersLine
import ru.tordevik.app.ui.notesToMarkdown
import ru.tordevik.app.ui.shareText
import ru.tordevik.app.ui.rateApp
import ru.tordevik.app.ui.shareApp
import ru.tordevik.app.ui.openUrl
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.LocalSnacks
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.design.rememberNotificationsEnabled
import ru.tordevik.app.ui.theme.Ds

/**
 * Экран «Настройки»: аккаунт, способы записи, напоминания, ассистент,
 * тема, экспорт и управление аккаунтом.
 */
@Composable
fun ProfileScreen(
    notes: List<Note>,
    capture: CaptureControls,
    onOpenCapture: () -> Unit,
    onOpenReminders: () -> Unit,
    onOpenAiConnect: () -> Unit,
    onOpenAbout: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // Each flag is set to true by its destructive button and cleared by the matching dialog's
    // dismiss callback, so each dialog stays on screen while its flag is true.
    var confirmSignOut by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    val snacks = LocalSnacks.current

    // The TopBar and the scrolling column share this state, so the bar switches to its scrolled
    // look as soon as the offset goes above 0.
    val scroll = rememberScrollState()

    // Состояние уведомлений отражается в строке «Напоминания»; карточка
    // фоновой работы показывается, только если системе нужно разрешение.
    val notificationsEnabled = rememberNotificationsEnabled()
    // BackgroundAccess.needsHelp is called only once, when the state is first remembered. After
    // that, only onAllow changes the value, so the card stays hidden for as long as this
    // composable stays in composition.
    var backgroundBlocked by remember { mutableStateOf(BackgroundAccess.needsHelp(ctx)) }

    Column(Modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar("Настройки", onBack, scrolled = scroll.value > 0)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
        ) {
            AccountCard()

            // The spacer is inside the branch so that no empty gap is left when the card is
            // hidden.
            if (backgroundBlocked) {
                Spacer(Modifier.height(12.dp))
                BackgroundCard(onAllow = {
                    BackgroundAccess.open(ctx)
                    // После перехода в системные настройки карточка скрывается.
                    backgroundBlocked = false
                })
            }

            Section("Под себя") {
                // When setup is null, enabled and captureValue are also null, and the capture row
                // then shows no value text.
                val setup = capture.setup
                // This counts how many of the four capture methods are on. For example, a quick
                // notification and a tile with no widget or gesture gives 2, which is shown as
                // "включено: 2", while 0 is shown as "не выбраны".
                val enabled = setup?.let {
                    listOf(
                        capture.quickNotification,
                        it.tileAdded,
                        it.widgetPlaced,
                        capture.gestureEnabled,
                    ).count { on -> on }
                }
                // The microphone warning appears only when setup is known and its permissions are
                // not granted. A null setup falls back to the generic description.
                val captureSummary =
                    if (setup != null && !setup.permissionsGranted) "Нужен доступ к микрофону"
                    else "Как ловить мысль, не открывая приложение"
                val captureValue = enabled?.let { if (it == 0) "не выбраны" else "включено: $it" }
                LinkRow("Способы записи", captureSummary, captureValue, "Настроить", onOpenCapture)
                Divider()
                // The branch order matters. Notifications being off in the system wins over
                // everything else. If any one of the three reminder types is enabled, no value is
                // shown, and only when all three are off does the row read "выкл.".
                val reminderSummary = when {
                    !notificationsEnabled.value -> "уведомления выкл."
                    Settings.taskRemindEnabled || Settings.eventRemindEnabled || Settings.noteRemindEnabled -> null
                    else -> "выкл."
                }
                LinkRow(
                    "Напоминания",
                    "Когда и как настойчиво напоминать о делах",
                    reminderSummary,
                    "Настроить",
                    onOpenReminders,
                )
            }

            Section("Ассистент") {
                LinkRow(
                    label = "Подключить ИИ-ассистента",
                    summary = "Спрашивай свои заметки прямо из чата ИИ-ассистента",
                    onClick = onOpenAiConnect,
                )
            }

            Section("Ещё") {
                // The switch's checked state comes from Settings.darkTheme, and toggling passes
                // the new value to Settings.setDark.
                SwitchRow(
                    title = "Тёмная тема",
                    subtitle = null,
                    checked = Settings.darkTheme,
                    onCheckedChange = { Settings.setDark(it) },
                )
                Divider()
                // The Markdown is built from the notes parameter only at click time, and the
                // result goes to shareText together with the title text.
                LinkRow(
                    label = "Экспорт заметок",
                    summary = "Все заметки одним файлом Markdown",
                    onClick = { shareText(ctx, notesToMarkdown(notes), "Экспорт заметок") },
                )
                Divider()
                LinkRow(label = "О приложении", onClick = onOpenAbout)
            }

            // The same account snapshot decides whether the sign-out button is shown and how tall
            // the spacer below it is.
            val state = Account.state
            // Sign-out appears only for non-anonymous accounts. An account that needs to sign in
            // again but is not anonymous still sees it.
            if (!state.anonymous) {
                Spacer(Modifier.height(24.dp))
                Text(
                    "Выйти из аккаунта",
                    style = Ds.type.body,
                    color = Ds.colors.destructive,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Ds.colors.group)
                        .clickable(enabled = !Account.busy) { confirmSignOut = true }
                        .padding(vertical = 14.dp),
                )
            }
            // Anonymous users get 24dp here because there is no sign-out button above. Otherwise a
            // 12dp gap separates the two destructive buttons.
            Spacer(Modifier.height(if (state.anonymous) 24.dp else 12.dp))
            // Account deletion is offered in every account state. Like sign-out, it cannot be
            // clicked while Account.busy is true.
            Text(
                "Удалить аккаунт и данные",
                style = Ds.type.body,
                color = Ds.colors.destructive,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Ds.colors.group)
                    .clickable(enabled = !Account.busy) { confirmDelete = true }
                    .padding(vertical = 14.dp),
            )
        }
    }

    // The dialogs are placed after the screen column so they are drawn over it. The sign-out
    // dialog's lambda clears its own flag.
    if (confirmSignOut) SignOutDialog { confirmSignOut = false }
    if (confirmDelete) {
        // A successful deletion and an error both report through the snackbar host taken from
        // LocalSnacks. On error, the message passed to onError is shown as it is.
        DeleteAccountDialog(
            onDeleted = { snacks.show("Аккаунт удалён") },
            onError = { snacks.show(it) },
            onDismiss = { confirmDelete = false },
        )
    }
}

/**
 * Карточка с просьбой разрешить работу в фоне; кнопка открывает
 * системные настройки.
 */
@Composable
private fun BackgroundCard(onAllow: () -> Unit) {
    // Only the "Разрешить" text is clickable, and its rounded clip limits the click ripple to that
    // label.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Ds.colors.group)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Разреши работу в фоне", style = Ds.type.headline, color = Ds.colors.title)
        Text(
            "Твой телефон закрывает приложения в фоне. Без разрешения напоминания могут не прийти, а быстрая запись — не сработать.",
            style = Ds.type.footnote,
            color = Ds.colors.muted,
        )
        Text(
            "Разрешить",
            style = Ds.type.subheadlineStrong,
            color = Ds.colors.accent,
            modifier = Modifier
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = onAllow)
                .padding(vertical = 6.dp),
        )
    }
}

@Composable
fun AboutScreen(
    onShowWelcome: () -> Unit,
    onBack: () -> Unit,
) {
    val ctx = LocalContext.current
    // The version is read once per composition. runCatching turns a failed package lookup into
    // null, and orEmpty turns a null version into an empty string, which the row below shows as
    // "—".
    val version = remember {
        runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull().orEmpty()
    }
    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().background(Ds.colors.background)) {
        TopBar("О приложении", onBack, scrolled = scroll.value > 0)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
        ) {
            // Each row inside this section opens something outside the app or calls back to the
            // caller, except the version row, which is static.
            Section("tordevik") {
                InfoRow("Версия", version.ifEmpty { "—" })
                Divider()
                LinkRow(label = "Показать приветствие", onClick = onShowWelcome)
                Divider()
                LinkRow(label = "Оценить приложение", onClick = { rateApp(ctx) })
                Divider()
                LinkRow(label = "Поделиться с друзьями", onClick = { shareApp(ctx) })
            }
            Section("Документы") {
                LinkRow(
                    label = "Политика конфиденциальности",
                    onClick = { openUrl(ctx, "https://app-docs.example/privacy.html") },
                )
                Divider()
                LinkRow(
                    label = "Пользовательское соглашение",
                    onClick = { openUrl(ctx, "https://app-docs.example/terms.html") },
                )
            }
            // The section subtitle asks users to quote these values when they report a problem.
            Section(
                "Для поддержки",
                "Назови это, если пишешь нам о проблеме.",
            ) {
                SyncDetails(onSync = { Backend.syncNow(ctx) })
            }
        }
    }
}

@Composable
private fun AccountCard() {
    val ctx = LocalContext.current
    val state = Account.state
    // A session that needs a new sign-in is treated like an anonymous one here: it gets the grey
    // avatar with an icon and the sign-in button.
    val isAnonymous = state.anonymous || state.needsSignIn
    // needsSignIn is checked before anonymous. For signed-in users the title falls back from name
    // to email, and then to the word "Аккаунт".
    val title = when {
        state.needsSignIn -> "Нужно войти снова"
        state.anonymous -> "Вход не выполнен"
        else -> state.name ?: state.email ?: "Аккаунт"
    }
    val subtitle = when {
        state.needsSignIn ->
            "Сессия завершилась. Заметки на телефоне целы и отправятся после входа"
        state.anonymous ->
            "Войди, чтобы не потерять заметки и видеть их на всех телефонах"
        else -> {
            // The email is added only when a name exists, because without a name the email is
            // already the title. A null providersLine is dropped. If both parts are missing, the
            // subtitle is empty and is not drawn.
            val parts = listOfNotNull(
                state.email.takeIf { state.name != null },
                providersLine(state),
            )
            parts.joinToString(", ")
        }
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Ds.colors.group)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(52.dp)
                    .clip(CircleShape)
                    .background(if (isAnonymous) Ds.colors.keyline else Ds.colors.accent),
                contentAlignment = Alignment.Center,
            ) {
                // The initial is the uppercased first character of the name, or of the email if
                // there is no name. An empty string produces null, and the person icon is used
                // instead.
                val initial = (state.name ?: state.email)
                    ?.firstOrNull()
                    ?.uppercaseChar()
                if (isAnonymous || initial == null) {
                    DsIcon(R.drawable.ic_m_person, size = 28.dp, tint = Color.White)
                } else {
                    Text(initial.toString(), style = Ds.type.title3, color = Color.White)
                }
            }
            Column(Modifier.weight(1f).padding(start = 14.dp)) {
                Text(title, style = Ds.type.headline, color = Ds.colors.title)
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, style = Ds.type.footnote, color = Ds.colors.muted)
                }
            }
        }
        // The button only asks Account to show the sign-in UI, and it cannot be clicked while an
        // account operation is busy.
        if (isAnonymous) {
            Text(
                "Войти",
                style = Ds.type.button,
                color = Color.White,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(Ds.colors.accent)
                    .clickable(enabled = !Account.busy) { Account.setSignInVisible(true) }
                    .padding(vertical = 13.dp),
            )
        }
        // The sync line appears for every account state, including anonymous and expired sessions.
        SyncLine(onSync = { Backend.syncNow(ctx) })
    }
}

/** Строка состояния синхронизации: цветная точка и время. */
@Composable
private fun SyncLine(onSync: () -> Unit) {
    // This maps each of the four backend states to a text and a flag. Only Offline sets the flag,
    // which turns the dot to the destructive color.
    val (text, offline) = when (val s = Backend.state) {
        Backend.State.Unknown -> "Ещё не синхронизировались" to false
        Backend.State.Syncing -> "Синхронизация…" to false
        is Backend.State.Online -> "Синхронизировано в ${time(s.at)}" to false
        is Backend.State.Offline -> "Нет связи — заметки отправятся позже" to true
    }
    // The whole row is the click target. "Обновить" is a plain label, not a separate button.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onSync)
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (offline) Ds.colors.destructive else Ds.colors.accent),
        )
        Text(
            text,
            style = Ds.type.footnote,
            color = Ds.colors.muted,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
        )
        Text("Обновить", style = Ds.type.footnoteStrong, color = Ds.colors.accent)
    }
}

/** Детали аккаунта и сервера для экрана «О приложении». */
@Composable
private fun SyncDetails(onSync: () -> Unit) {
    val ctx = LocalContext.current
    // This drops everything up to and including the first "://". If the URL has no scheme,
    // substringAfter returns it unchanged.
    val server = ApiClient.baseUrl.substringAfter("://")
    // Pending work is counted from NotesStore's dirty notes, not from the notes the settings
    // screen was given.
    val pending = NotesStore.notes.count { it.dirty }
    val status = when (val s = Backend.state) {
        Backend.State.Unknown -> "ещё не было"
        Backend.State.Syncing -> "идёт сейчас"
        is Backend.State.Online -> "в ${time(s.at)}"
        is Backend.State.Offline -> "нет связи (${s.reason})"
    }
    // The user ID comes from an Online state first, then from AuthStore. Only its first 8
    // characters are shown, and "—" is shown when no ID is known.
    val userId = (Backend.state as? Backend.State.Online)?.userId
        ?: AuthStore.userId(ctx)
    val uid = userId?.take(8) ?: "—"
    InfoRow("ID аккаунта", uid)
    Divider()
    InfoRow("Сервер", server)
    Divider()
    // For example, Online at 14:05 with three dirty notes gives "в 14:05, не отправлено: 3". With
    // zero dirty notes it gives "в 14:05, всё отправлено".
    InfoRow(
        "Синхронизация",
        if (pending > 0) "$status, не отправлено: $pending" else "$status, всё отправлено",
    )
    Divider()
    LinkRow(label = "Синхронизировать сейчас", onClick = onSync)
}

/**
 * Formats epoch milliseconds as 24-hour hours and minutes in the default locale and time zone. A
 * new formatter is created on each call.
 */
private fun time(at: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))
