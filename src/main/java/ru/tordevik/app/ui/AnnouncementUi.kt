/*
 * Shows the current announcement from Announcements as a modal dialog and carries out whichever
 * button the user taps. An optional image loads off the main thread, then the image, title, body
 * and buttons stack in a scrolling card. The blocking flag decides whether back press, outside
 * taps and the close icon can dismiss it. Tapping a button reports dismissal or action to
 * Announcements before routing its action to a screen, a URL or the store.
 */
package ru.tordevik.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.tordevik.app.R
import ru.tordevik.app.api.Announcements
import ru.tordevik.app.ui.design.IconButton48
import ru.tordevik.app.ui.theme.Ds

/** Показывает текущее объявление в диалоге. */
@Composable
fun AnnouncementHost(onScreen: (String) -> Unit) {
    // With no current announcement the composable returns early and shows nothing.
    val announcement = Announcements.current ?: return
    val ctx = LocalContext.current
    // Keying the state on announcement.key resets the bitmap to null for each new announcement, so
    // an old image never appears on the next one.
    val image = remember(announcement.key) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when the key changes, which cancels a load still running for the
    // previous announcement. Without an imageUrl the bitmap stays null and no Image is drawn.
    LaunchedEffect(announcement.key) {
        if (announcement.imageUrl != null) {
            image.value = withContext(Dispatchers.IO) { Announcements.image(ctx, announcement) }
        }
    }
    // For blocking announcements this does nothing, so onDismissRequest and the close icon cannot
    // record a dismissal.
    fun dismiss() {
        if (!announcement.blocking) Announcements.dismissed(ctx, announcement)
    }

    // usePlatformDefaultWidth is off so the card sets its own width: full width minus 20dp padding
    // on each side, capped at 420dp.
    Dialog(
        onDismissRequest = { dismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !announcement.blocking,
            dismissOnClickOutside = !announcement.blocking,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // A blocking announcement swallows the back press.
        if (announcement.blocking) BackHandler {}
        Box(
            Modifier
                .padding(20.dp)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(Ds.colors.surface),
        ) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                image.value?.let { bitmap ->
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 240.dp)
                            .clip(RoundedCornerShape(16.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                // The 28dp end padding keeps the title clear of the close icon drawn over the
                // card's top end.
                Text(
                    announcement.title,
                    style = Ds.type.title3,
                    color = Ds.colors.title,
                    modifier = Modifier.padding(end = 28.dp),
                )
                if (announcement.body.isNotBlank()) {
                    Text(
                        announcement.body,
                        style = Ds.type.body,
                        color = Ds.colors.labelSecondary,
                    )
                }

                // The raw list is kept so the click handler can tell the built-in fallback button
                // from buttons the announcement supplied.
                val rawButtons = announcement.buttons
                val buttons = rawButtons.ifEmpty {
                    listOf(Announcements.Button("Понятно", "close", null, true))
                }
                Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A button is highlighted if it is flagged primary, or if none is flagged and
                    // it comes first. With three unflagged buttons, only index 0 gets the accent
                    // colour.
                    buttons.forEachIndexed { idx, button ->
                        val primary = button.primary || (buttons.none { it.primary } && idx == 0)
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(48.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(if (primary) Ds.colors.accent else Ds.colors.fillTertiary)
                                .clickable {
                                    // The fallback button records a dismissal even when the
                                    // announcement is blocking. Supplied buttons record the action
                                    // instead.
                                    if (rawButtons.isEmpty()) Announcements.dismissed(ctx, announcement)
                                    else Announcements.acted(ctx, announcement, button)
                                    // Actions other than these three, such as the fallback's
                                    // "close", do nothing further here.
                                    when (button.action) {
                                        "screen" -> button.value?.let(onScreen)
                                        "url" -> button.value?.let { openUrl(ctx, it) }
                                        "update" -> openStore(ctx)
                                    }
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                button.label,
                                style = Ds.type.button,
                                color = if (primary) Color.White else Ds.colors.title,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
            // Drawn after the Column inside the same Box, so the icon sits on top of the content.
            // Blocking announcements get no close icon.
            if (!announcement.blocking) {
                Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                    IconButton48(R.drawable.ic_m_close, "Закрыть", { dismiss() }, tint = Ds.colors.muted)
                }
            }
        }
    }
}

/**
 * Opens the app's own store page, falling back to the website when nothing can handle the store
 * link.
 */
internal fun openStore(ctx: Context) {
    // The store link is built from the running package name. NEW_TASK is added because ctx may not
    // be an Activity.
    val native = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.packageName))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // resolveActivity returns null when no installed app handles the market scheme, and that case
    // takes the web fallback.
    if (native.resolveActivity(ctx.packageManager) != null) {
        ctx.startActivity(native)
    } else {
        openUrl(ctx, "https://app-site.example")
    }
}
