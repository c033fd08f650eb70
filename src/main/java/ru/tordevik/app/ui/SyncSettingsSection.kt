/*
 * Builds the «Синхронизация» settings section from shared state: the server host from
 * ApiClient.baseUrl, the number of dirty notes in NotesStore, and the current Backend.state. Each
 * backend state is mapped to a status line and a detail line, and the unsent-count suffix is added
 * in every state except Syncing. Tapping the last text calls Backend.syncNow with the current
 * context. Times are shown through the private time helper.
 */
package ru.tordevik.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.Backend
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.ui.theme.Ds

/**
 * Секция настроек «Синхронизация»: состояние связи с сервером и кнопка
 * принудительной синхронизации.
 */
@Composable
fun SyncSettingsSection() {
    val context = LocalContext.current
    val host = ApiClient.baseUrl.substringAfter("://")
    val unsent = NotesStore.notes.count { it.dirty }
    val suffix = if (unsent > 0) ", не отправлено: $unsent" else ", всё отправлено"

    // Copying the state into a local val lets the when branches smart-cast it and read at, userId
    // and reason.
    val state = Backend.state
    // Online shows at most the first eight characters of userId, and Offline capitalises only the
    // first character of reason.
    val (status, detail) = when (state) {
        Backend.State.Unknown -> "Сервер: $host" to "Ещё не синхронизировались$suffix"
        Backend.State.Syncing -> "Сервер: $host" to "Синхронизация…"
        is Backend.State.Online ->
            "Синхронизировано в ${time(state.at)}" to
                "${if (state.anonymous) "Анонимный аккаунт" else "Аккаунт"} " +
                "${state.userId.take(8)} на $host$suffix"
        is Backend.State.Offline ->
            "Нет связи с $host" to
                "${state.reason.replaceFirstChar { it.uppercase() }}, " +
                "${time(state.at)}$suffix"
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(
            "Синхронизация",
            color = Ds.colors.labelSecondary,
            style = Ds.type.footnoteStrong,
        )

        Column {
            Text(status, color = Ds.colors.labelPrimary, style = Ds.type.body)
            Text(detail, color = Ds.colors.labelSecondary, style = Ds.type.footnote)
        }

        Text(
            "Синхронизировать сейчас",
            modifier = Modifier
                .clickable { Backend.syncNow(context) }
                .padding(horizontal = 0.dp, vertical = 4.dp),
            color = Ds.colors.accent,
            style = Ds.type.body,
        )
    }
}

/**
 * at is read as epoch milliseconds and formatted as a 24-hour time in the default locale, for
 * example 14:05.
 */
private fun time(at: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(at))
