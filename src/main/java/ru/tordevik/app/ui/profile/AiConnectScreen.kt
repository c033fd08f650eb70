/*
 * Builds the screen that links AI assistants to the user's notes and lists the existing links. Its
 * state lives in remember-held MutableState objects. The composable passes these by reference into
 * top-level helpers such as reload, so a coroutine can update the list, the loading flag and the
 * error line, and Compose redraws the screen. Each server call runs in the screen's coroutine
 * scope, with the blocking part moved to Dispatchers.IO, and every failure goes through errorText
 * into the one shared error line. The list is refreshed on entry and after a manual access is
 * created, and the approval and revoke helpers receive the same states.
 */
package ru.tordevik.app.ui.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.tordevik.app.api.ApiException
import ru.tordevik.app.api.McpConnections
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.PrimaryButton
import ru.tordevik.app.ui.design.TextButtonDs
import ru.tordevik.app.ui.design.TopBar
import ru.tordevik.app.ui.theme.Ds

/**
 * Перечитывает список подключений в [scope]: пока идёт загрузка, [loading] = true; удача
 * заменяет список и снимает ошибку, сбой оставляет прежний список и пишет текст в [error].
 */
internal fun reload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    context: Context,
    connections: MutableState<in List<McpConnections.Connection>>,
    error: MutableState<String?>,
) {
    // Launched in the caller's scope, so reload returns at once, and callers inside a coroutine,
    // such as the create handler, do not wait for the list. The connections parameter uses
    // in-variance so the screen can pass its MutableState<List<Connection>?>, where null means no
    // list is known yet, and still get a non-null list written here.
    scope.launch {
        loading.value = true
        // The fetch yields a Result, so errors arrive as a failure value rather than as a thrown
        // exception. Only the fetch runs on IO, and the state writes after it happen back in the
        // launching context. A failure keeps whatever list was already shown.
        withContext(Dispatchers.IO) { listConnectionsResult(context) }
            .onSuccess { connections.value = it; error.value = null }
            .onFailure { error.value = it.errorText() }
        // Reached after success and failure alike, so the "updating" subtitle goes away either
        // way.
        loading.value = false
    }
}

/** Понятный человеку текст ошибки запроса к серверу. */
internal fun Throwable.errorText(): String = when (this) {
    is ApiException -> when {
        // Branches are checked in order, so these exact codes win over the 500-and-above
        // catch-all. Any other status, such as 400 or 403, falls to the generic branch at the end.
        status == 401 -> "Войди в аккаунт, чтобы подключить ассистента"
        status == 404 -> "Не нашли — проверь код и попробуй ещё раз"
        status == 410 -> "Код устарел — попроси у ассистента новый"
        status == 429 -> "Слишком много попыток. Попробуй через несколько минут"
        // The generic branch keeps the text after the first ": " in the message. A message "400:
        // code expired" gives "Не получилось: code expired", and a message without ": " is kept
        // whole. A null message, or one that leaves nothing after the separator, falls back to the
        // exception's code.
        status >= 500 -> "Сервер сейчас не отвечает. Попробуй позже"
        else -> "Не получилось: ${message.orEmpty().substringAfter(": ").ifBlank { code }}"
    }
    is IOException -> "Нет связи с сервером. Проверь интернет и попробуй ещё раз"
    else -> "Что-то пошло не так. Попробуй ещё раз"
}

/**
 * «Подключить ИИ-ассистента»: привязка по коду от ассистента, ручной доступ (токен и адрес
 * показываются один раз), право записи и отключение.
 */
@Composable
fun AiConnectScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Кэш показывается сразу, пока список не пришёл с сервера.
    val connections = remember { mutableStateOf(McpConnections.cached(context)) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val aiCode = remember { mutableStateOf("") }
    val aiBusy = remember { mutableStateOf(false) }
    val allowWrite = remember { mutableStateOf(false) }
    val nameDraft = remember { mutableStateOf("") }
    // These three nullable states pick what is shown. A non-null approval replaces the code field
    // with the request to confirm. A non-null created shows the one-time token and address instead
    // of the create form. A non-null revoking opens the confirmation dialog.
    var approval by remember { mutableStateOf<McpConnections.Approval?>(null) }
    var created by remember { mutableStateOf<McpConnections.Created?>(null) }
    var revoking by remember { mutableStateOf<McpConnections.Connection?>(null) }
    // Keyed on Unit, so the first reload runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { reload(scope, loading, context, connections, error) }

    val scroll = rememberScrollState()
    Column(Modifier.fillMaxSize().background(Ds.colors.background)) {
        // The top bar takes its scrolled look as soon as the content below has moved by any
        // amount.
        TopBar("ИИ-ассистент", onBack, scrolled = scroll.value > 0)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(scroll)
                .navigationBarsPadding()
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 32.dp),
        ) {
            Text(
                "Подключи ассистента — он будет отвечать по твоим заметкам прямо в своём чате.",
                style = Ds.type.subheadline,
                color = Ds.colors.muted,
            )
            // The error line appears only while error is non-null, and successful actions set it
            // back to null.
            error.value?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = Ds.type.footnote, color = Ds.colors.destructive)
            }

            Section("По коду", "Ассистент покажет код при подключении tordevik") {
                // Copied into a local so the delegated state can be smart-cast to non-null in the
                // else branch. The click handlers also capture this exact request, even after
                // approval is cleared.
                val pending = approval
                if (pending == null) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Field(aiCode, "Код от ассистента")
                        // Enabled only while no lookup is running and the code is not blank, which
                        // blocks a second request for the same code. aiBusy is set before the
                        // coroutine is launched.
                        PrimaryButton(
                            text = if (aiBusy.value) "Ищем…" else "Найти",
                            onClick = {
                                aiBusy.value = true
                                scope.launch {
                                    // The callback receives the found request. Stale errors are
                                    // cleared and write access is reset to off, so an earlier
                                    // approval's choice never carries over to the next one.
                                    lookupAndHandle(context, aiCode, aiBusy, error) {
                                        error.value = null
                                        allowWrite.value = false
                                        approval = it
                                    }
                                }
                            },
                            enabled = !aiBusy.value && aiCode.value.isNotBlank(),
                        )
                    }
                } else {
                    // A request from this device shows "this phone" instead of the client host.
                    InfoRow(
                        "${pending.clientName} просит доступ",
                        if (pending.local) "Этот телефон" else pending.clientHost,
                    )
                    Divider()
                    SwitchRow(
                        title = "Разрешить запись",
                        subtitle = "Ассистент сможет сохранять новые заметки",
                        checked = allowWrite.value,
                        onCheckedChange = { allowWrite.value = it },
                    )
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Clearing approval and the code first returns the section to the empty
                        // code field at once. The approval itself then finishes in the background
                        // with the captured pending value.
                        PrimaryButton(text = "Разрешить", onClick = {
                            approval = null
                            aiCode.value = ""
                            // The approval toasts when it returns, so it resumes on the main thread.
                            scope.launch(Dispatchers.Main) {
                                approveApproval(context, pending, allowWrite, scope, loading, connections, error)
                            }
                        })
                        // Declining clears the same state as approving, so either choice leaves
                        // the section ready for a new code.
                        TextButtonDs("Отклонить", {
                            approval = null
                            aiCode.value = ""
                            scope.launch { denyApproval(context, pending) }
                        })
                    }
                }
            }

            Section("Вручную", "Токен и адрес для настроек коннектора") {
                // Local copy for the smart cast, like pending above.
                val shown = created
                if (shown == null) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Field(nameDraft, "ИИ-ассистент")
                        PrimaryButton(text = "Создать доступ", onClick = {
                            scope.launch {
                                // Creation runs on IO and yields a Result. On success the token is
                                // kept only in created, the name field is emptied and the list is
                                // reloaded so the new access appears below.
                                withContext(Dispatchers.IO) { createConnection(context, nameDraft) }
                                    .onSuccess {
                                        created = it
                                        nameDraft.value = ""
                                        error.value = null
                                        reload(scope, loading, context, connections, error)
                                    }
                                    .onFailure { error.value = it.errorText() }
                            }
                        })
                    }
                } else {
                    // Токен больше нигде не хранится: его видно только здесь, до «Готово».
                    InfoRow("Адрес сервера", shown.url)
                    // Both copy actions read from the captured shown value, which stays valid
                    // until created is cleared.
                    LinkRow(label = "Скопировать адрес", onClick = { clipboard.setText(AnnotatedString(shown.url)) })
                    Divider()
                    InfoRow("Токен", shown.token)
                    LinkRow(
                        label = "Скопировать токен",
                        summary = "Покажем один раз — сохрани его сейчас",
                        onClick = { clipboard.setText(AnnotatedString(shown.token)) },
                    )
                    Divider()
                    // Clearing created brings the create form back, and the name field is already
                    // empty from the success handler.
                    LinkRow(label = "Готово", onClick = { created = null })
                }
            }

            // Read once so the when below can smart-cast it. Null means no list is known yet,
            // which is shown differently from an empty list.
            val list = connections.value
            // The subtitle says "updating" while any reload is in flight, above whatever list is
            // already displayed.
            Section("Подключения", if (loading.value) "Обновляем…" else null) {
                when {
                    list == null -> InfoRow("Список пока не загружен", "Нужна связь с сервером")
                    list.isEmpty() -> InfoRow("Пока никого", "Подключи ассистента по коду или вручную")
                    else -> list.forEachIndexed { i, c ->
                        if (i > 0) Divider()
                        // The subtitle joins the host and the key prefix with " · ". Host "laptop"
                        // and prefix "ab12" give "laptop · ab12…". A null host gives just "ab12…",
                        // and with neither one the fallback text is shown.
                        InfoRow(
                            c.name,
                            listOfNotNull(c.clientHost, "${c.prefix}…".takeIf { c.prefix.isNotEmpty() })
                                .joinToString(" · ")
                                .ifEmpty { "Доступ к заметкам" },
                        )
                        // The switch shows the server's canWrite and not a local flag, so it only
                        // moves once the change succeeds.
                        SwitchRow(
                            title = "Может записывать",
                            subtitle = null,
                            checked = c.canWrite,
                            onCheckedChange = { on ->
                                scope.launch {
                                    // On success only the entry with the returned id is replaced,
                                    // and the list keeps its order; if the list is null by then,
                                    // it stays null. On failure the list is untouched, so the
                                    // switch stays where it was and the error line explains why.
                                    withContext(Dispatchers.IO) { setWriteResult(context, c, on) }
                                        .onSuccess { updated ->
                                            connections.value = connections.value
                                                ?.map { if (it.id == updated.id) updated else it }
                                        }
                                        .onFailure { error.value = it.errorText() }
                                }
                            },
                        )
                        // Only remembers the connection; the actual revoke waits for the dialog
                        // below.
                        LinkRow(label = "Отключить", onClick = { revoking = c })
                    }
                }
            }
        }
    }

    // The dialog sits outside the scrolling column and is composed only while revoking is set.
    // Confirming clears it before launching the revoke, so the dialog closes at once, and the
    // helper gets the shared states to update the list and the error line.
    revoking?.let { c ->
        DsDialog(
            title = "Отключить «${c.name}»?",
            message = "Ассистент потеряет доступ к заметкам.",
            confirmText = "Отключить",
            onConfirm = {
                revoking = null
                scope.launch { revokeConnection(context, c, scope, loading, connections, error) }
            },
            onDismiss = { revoking = null },
            destructive = true,
        )
    }
}

/** Поле ввода в стиле строк настроек; [hint] виден, пока поле пустое. */
@Composable
private fun Field(state: MutableState<String>, hint: String) {
    // Holds no state of its own: every keystroke goes straight into the passed state, so the
    // caller reads the current text from that same MutableState.
    BasicTextField(
        value = state.value,
        onValueChange = { state.value = it },
        singleLine = true,
        textStyle = Ds.type.body.copy(color = Ds.colors.labelPrimary),
        cursorBrush = SolidColor(Ds.colors.accent),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Ds.colors.field)
            .padding(horizontal = 12.dp, vertical = 12.dp),
        decorationBox = { inner ->
            Box {
                // The hint is drawn in the same Box beneath the real text field and disappears
                // with the first character.
                if (state.value.isEmpty()) Text(hint, style = Ds.type.body, color = Ds.colors.placeholder)
                inner()
            }
        },
    )
}
