/*
 * Tracks whether notifications are allowed and whether Do Not Disturb silences a channel, giving
 * Compose screens states that are read once at composition and again on every ON_RESUME. It also
 * provides the action that turns notifications on, plus two cards that ask the user to act. The
 * enable action chooses between the runtime permission dialog and the app's system settings. It
 * bases that choice on NotificationAccess's "already requested" flag and on the rationale check.
 * The rationale check needs an Activity, which is found by unwrapping the Context. The cards only
 * draw UI; callers supply what their buttons do.
 */
package ru.tordevik.app.ui.design

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.reminder.NotificationAccess
import ru.tordevik.app.ui.theme.Ds

/**
 * Включены ли уведомления. Состояние перечитывается на ON_RESUME, то есть при
 * каждом возврате в приложение, например из системных настроек.
 */
@Composable
fun rememberNotificationsEnabled(): State<Boolean> {
    val context = LocalContext.current
    // The value is read right away, so the first frame is correct before any lifecycle event.
    // remember keeps one state object for the observer below to overwrite.
    val enabled = remember { mutableStateOf(NotificationAccess.enabled(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer and the old one is removed. A newly
    // added observer on an already resumed lifecycle receives ON_RESUME straight away, so the
    // value is re-read at once.
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    enabled.value = NotificationAccess.enabled(context)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Without removal, the observer would outlive the composable and keep writing to a state
        // nobody shows.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return enabled
}

/**
 * Действие «включить уведомления». На Android 13+ запрашивает разрешение, если
 * его ещё не спрашивали или можно спросить снова; иначе открывает системные
 * настройки приложения. После отказа, когда спросить снова уже нельзя, тоже
 * открываются настройки.
 */
@Composable
fun rememberEnableNotifications(from: String): () -> Unit {
    val context = LocalContext.current
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            NotificationAccess.markRequested(context)
            Analytics.track(
                "permission_result",
                "perm" to "notifications",
                "result" to if (granted) "granted" else "denied",
                "from" to from,
            )
            // A denial while the rationale check is false means the system will not show the
            // dialog again. For example, after a second denial on Android 13, the user is sent to
            // settings immediately.
            if (!granted && !canAskAgain(context)) {
                context.startActivity(NotificationAccess.settingsIntent(context))
            }
        }
    return {
        Analytics.track("notifications_enable", "from" to from)
        // Below API 33, this always opens settings. On 33+, if the app never asked, it shows the
        // dialog. If it asked before and the rationale is true (denied once), it shows the dialog
        // again. If it asked before and the rationale is false, it opens settings.
        if (Build.VERSION.SDK_INT >= 33 &&
            (!NotificationAccess.requested(context) || canAskAgain(context))
        ) {
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            context.startActivity(NotificationAccess.settingsIntent(context))
        }
    }
}

private fun canAskAgain(context: Context): Boolean {
    // With no Activity in the wrapper chain, the rationale cannot be checked, so this answers
    // false. A previously asked user is then sent to settings.
    val activity = context.findActivity() ?: return false
    return Build.VERSION.SDK_INT >= 33 &&
        ActivityCompat.shouldShowRequestPermissionRationale(
            activity,
            Manifest.permission.POST_NOTIFICATIONS,
        )
}

private fun Context.findActivity(): Activity? {
    var current = this
    // Unwraps baseContext step by step. The loop ends with null once the base is no longer a
    // ContextWrapper and no Activity was met.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Включён ли «Не беспокоить» так, что он глушит канал [channelId], то есть канал
 * не пропускается в обход этого режима. Перечитывается на ON_RESUME.
 */
@Composable
fun rememberQuietMode(channelId: String): State<Boolean> {
    val context = LocalContext.current
    // True only when Do Not Disturb is on and the channel does not bypass it. Like the
    // notifications state, it is refreshed on each ON_RESUME.
    val quiet = remember { mutableStateOf(quietModeApplies(context, channelId)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    quiet.value = quietModeApplies(context, channelId)
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    return quiet
}

/**
 * Example: with quiet mode on and no bypass, the result is true. With quiet mode off, it is false
 * whatever the channel allows.
 */
private fun quietModeApplies(
    context: Context,
    channelId: String,
): Boolean = NotificationAccess.quietMode(context) && !NotificationAccess.channelBypassesQuiet(context, channelId)

/**
 * Карточка о включённом «Не беспокоить»: объясняет, как придёт напоминание, и
 * предлагает разрешить приложению обходить этот режим.
 */
@Composable
fun QuietModeCard(onAllow: () -> Unit) {
    // Rounded card with a faint accent tint at 8% alpha. The same layout is used by
    // NotificationsOffCard, with a different color.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Ds.colors.accent.copy(alpha = 0.08f))
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DsIcon(R.drawable.ic_m_notifications, size = 20.dp, tint = Ds.colors.accent)
            Text(
                "Включён «Не беспокоить»",
                style = Ds.type.bodyStrong,
                color = Ds.colors.title,
            )
        }
        Text(
            "Напоминание придёт вовремя, но без звука, вибрации и всплывающего окна — " +
                "увидишь его, только когда откроешь шторку. Чтобы оно пробивалось, " +
                "разреши tordevik звонить в «Не беспокоить»: в настройках включи " +
                "«Игнорировать «Не беспокоить»».",
            style = Ds.type.footnote,
            color = Ds.colors.labelSecondary,
        )
        // The button only calls onAllow; opening the relevant settings is up to the caller.
        PrimaryButton(text = "Разрешить tordevik", onClick = onAllow)
    }
}

/**
 * Карточка о выключенных уведомлениях с кнопкой их включения.
 */
@Composable
fun NotificationsOffCard(
    onEnable: () -> Unit,
    text: String = "Напоминания и сводка дня не придут, пока уведомления выключены.",
) {
    // Uses the destructive color instead of accent, so this card reads as a problem rather than a
    // hint.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Ds.colors.destructive.copy(alpha = 0.08f))
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            DsIcon(R.drawable.ic_m_notifications, size = 20.dp, tint = Ds.colors.destructive)
            Text(
                "Уведомления выключены",
                style = Ds.type.bodyStrong,
                color = Ds.colors.title,
            )
        }
        // Shows the default text unless the caller passes text tailored to its screen.
        Text(
            text,
            style = Ds.type.footnote,
            color = Ds.colors.labelSecondary,
        )
        // onEnable is meant to be the function returned by rememberEnableNotifications, though any
        // action can be passed.
        PrimaryButton(text = "Включить уведомления", onClick = onEnable)
    }
}
