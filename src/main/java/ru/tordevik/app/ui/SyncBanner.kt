package ru.tordevik.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ru.tordevik.app.api.Account
import ru.tordevik.app.api.Backend
import ru.tordevik.app.ui.theme.Ds

/**
 * Offline indicator. Shown while the backend reports being offline and
 * disappears once it is reachable again. Tapping it asks for a sync right
 * away; the tap is disabled while a sync is already running.
 *
 * When the session needs a new sign-in, a sign-in banner is shown instead.
 */
@Composable
fun SyncBanner() {
    // This is checked before the offline state, so an expired session shows only the sign-in
    // banner, even while offline.
    val needsSignIn = Account.state.needsSignIn
    if (needsSignIn) {
        SignInBanner()
        return
    }
    // Only whether the value is null matters here; the timestamp itself is not used.
    val offline = Backend.offlineSince != null
    if (!offline) return
    // This is read here because the click lambda is not composable and cannot read LocalContext
    // itself.
    val context = LocalContext.current
    // Disables the tap and switches the title so a running sync is not requested again.
    val syncing = Backend.state == Backend.State.Syncing
    // The first padding sits outside the background and click area as a margin. The last padding
    // sits inside them, so the padded area is tappable too.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
            .fillMaxWidth()
            .background(Ds.colors.group, RoundedCornerShape(16.dp))
            .clickable(enabled = !syncing) { Backend.syncNow(context) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(
            text = if (syncing) "Подключаемся к серверу…" else "Нет связи с сервером",
            color = Ds.colors.title,
            style = Ds.type.subheadline,
        )
        Text(
            text = "Заметки сохранены на телефоне и отправятся сами. Нажми — попробуем сейчас",
            color = Ds.colors.muted,
            style = Ds.type.footnote,
        )
    }
}

/** Session-expired banner; tapping it makes the sign-in UI visible. */
@Composable
private fun SignInBanner() {
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 0.dp)
            .fillMaxWidth()
            .background(Ds.colors.group, RoundedCornerShape(16.dp))
            .clickable { Account.signInVisible = true }
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(
            text = "Войди снова",
            color = Ds.colors.title,
            style = Ds.type.subheadline,
        )
        Text(
            text = "Сессия завершилась. Заметки на телефоне, отправятся после входа",
            color = Ds.colors.muted,
            style = Ds.type.footnote,
        )
    }
}
