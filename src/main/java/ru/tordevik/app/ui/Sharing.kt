package ru.tordevik.app.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import ru.tordevik.app.data.Note
import ru.tordevik.app.reminder.NotificationAccess
import ru.tordevik.app.reminder.ReminderReceiver

/** Открывает ссылку во внешнем приложении; без подходящего приложения ничего не происходит. */
fun openUrl(ctx: Context, url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).newTaskUnlessActivity(ctx)
    runCatching { ctx.startActivity(intent) }
}

/** Системное «Поделиться» текстом; [chooserTitle] — заголовок списка приложений. */
fun shareText(ctx: Context, text: String, chooserTitle: String) {
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, chooserTitle)
        .putExtra(Intent.EXTRA_TEXT, text)
    runCatching { ctx.startActivity(Intent.createChooser(send, chooserTitle).newTaskUnlessActivity(ctx)) }
}

/** Страница приложения в магазине — там же и оценка. */
fun rateApp(ctx: Context) = openStore(ctx)

fun shareApp(ctx: Context) = shareText(
    ctx,
    "tordevik — записывай мысли голосом и текстом, он сам напомнит о делах: https://app-site.example",
    "Поделиться tordevik",
)

/** Системные настройки канала напоминаний — там включают обход «Не беспокоить». */
fun openReminderChannel(ctx: Context) {
    // Канала ещё может не быть, пока не пришло ни одного напоминания.
    ReminderReceiver.ensureChannel(ctx)
    runCatching { ctx.startActivity(NotificationAccess.channelSettingsIntent(ctx, ReminderReceiver.CHANNEL_ID)) }
}

private val exportDate = DateTimeFormatter.ofPattern("d MMMM yyyy, HH:mm", Locale.forLanguageTag("ru"))

/**
 * Все заметки одним текстом Markdown: новые сверху, у каждой заголовок, дата и папка, затем
 * тело как есть (оно уже хранится в Markdown).
 */
fun notesToMarkdown(notes: List<Note>): String = notes
    .sortedByDescending { it.createdAt }
    .joinToString("\n\n---\n\n") { note ->
        buildString {
            append("# ").append(note.title.ifBlank { "Без названия" }).append("\n\n")
            append("_").append(Instant.ofEpochMilli(note.createdAt).atZone(ZoneId.systemDefault()).format(exportDate))
            note.folder?.let { append(" · ").append(it) }
            append("_")
            if (note.tags.isNotEmpty()) append("\n\n").append(note.tags.joinToString(" ") { "#$it" })
            val body = note.body.trim()
            if (body.isNotEmpty() && body != note.title.trim()) append("\n\n").append(body)
        }
    }

// Без Activity новую задачу нужно просить явно.
private fun Intent.newTaskUnlessActivity(ctx: Context): Intent =
    if (ctx is Activity) this else addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
