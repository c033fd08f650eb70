/*
 * Builds the Compose onboarding tour and the permission checks it relies on. IntroScreen picks a
 * page from tour.step, and each page lays itself out through Page, which splits the parent column
 * into a weighted scene-and-text area and a button block below it. Pages move on by calling
 * tour.next or tour.finish. The notification and sign-in pages also poll system state in
 * LaunchedEffect loops and advance on their own once the condition holds. NotifyPage and
 * askNotifications share the asked flag, so the loop opens the overlay settings only after a tap.
 */
package ru.tordevik.app.ui.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import kotlinx.coroutines.delay
import ru.tordevik.app.R
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.api.Account
import ru.tordevik.app.data.Network
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.reminder.NotificationAccess
import ru.tordevik.app.ui.design.DsIcon
import ru.tordevik.app.ui.design.PrimaryButton
import ru.tordevik.app.ui.design.TextButtonDs
import ru.tordevik.app.ui.onboarding.scenes.AlarmReminderScene
import ru.tordevik.app.ui.onboarding.scenes.HookScene
import ru.tordevik.app.ui.onboarding.scenes.NotifyReminderScene
import ru.tordevik.app.ui.onboarding.scenes.SilentScene
import ru.tordevik.app.ui.theme.Ds

/** Разрешён ли микрофон, или можно (ещё можно) его запросить. */
fun micState(context: Context): MicState = when {
    // Order matters: a granted permission wins before the asked-before flag is read, so a grant
    // made later in system settings still reads as GRANTED.
    context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED -> MicState.GRANTED
    // Системный запрос ещё ни разу не показывали в этой установке.
    // Дальше: «можно спросить» только когда система обещает диалог
    // (shouldShowRequestPermissionRationale); иначе — «запрещено навсегда».
    !Prefs.micRequested(context) -> MicState.NOT_ASKED
    else -> {
        // shouldShowRequestPermissionRationale needs an Activity, so a non-activity context gives
        // canAsk false and the result DENIED_FOREVER.
        val activity = context as? Activity
        val canAsk = activity != null &&
            ActivityCompat.shouldShowRequestPermissionRationale(
                activity, android.Manifest.permission.RECORD_AUDIO)
        // After a request has been made, a false rationale means the system will not show the
        // dialog again. That case is reported as forever-denied.
        if (canAsk) MicState.DENIED_CAN_ASK else MicState.DENIED_FOREVER
    }
}

/**
 * Opens this app's details page in system settings. FLAG_ACTIVITY_NEW_TASK lets the call work from
 * a context that is not an Activity.
 */
fun openAppSettings(context: Context) {
    context.startActivity(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Уведомления включены, а для будильника — ещё и показ поверх экрана. */
fun notificationsReady(context: Context, alarm: Boolean): Boolean =
    NotificationAccess.enabled(context) &&
        (!alarm || NotificationAccess.alarmScreenAllowed(context))

/** Экран тура: страница-ценность, уведомления, вход. */
@Composable
fun IntroScreen(tour: Tour) {
    // Full-screen column: a 48dp top bar, the current page, and a 16dp bottom gap. Padding keeps
    // the content clear of the status and navigation bars.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ds.colors.background)
            // Глотаем клики, чтобы они не доходили до того, что под экраном.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // «Пропустить» — только на странице-ценности.
        Row(
            modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (tour.step == TourStep.HOOK) {
                // Skip calls finish with the reason "skipped" instead of next, so it leaves the
                // tour rather than stepping through it.
                TextButtonDs("Пропустить", { tour.finish("skipped") })
            }
        }
        // Any step other than NOTIFY and SIGN_IN, including HOOK, falls back to HookPage. `this`
        // passes the ColumnScope down so pages can use weight and align.
        when (tour.step) {
            TourStep.NOTIFY -> NotifyPage(this, tour)
            TourStep.SIGN_IN -> SignInPage(this, tour)
            else -> HookPage(this, tour)
        }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Page layout. The outer weight(1f), taken from the parent scope because weight exists only in
 * ColumnScope, gives the text area all the height left after the top bar, the buttons and the
 * bottom gap.
 */
@Composable
private fun Page(
    scope: ColumnScope,
    title: String,
    text: String?,
    scene: @Composable (Modifier) -> Unit,
    buttons: @Composable () -> Unit,
) {
    Column(
        modifier = with(scope) { Modifier.weight(1f) }.fillMaxWidth().padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The scene is weighted inside the inner column, so it gets whatever height remains after
        // the title, text and spacers. On short screens the scene shrinks first.
        scene(Modifier.weight(1f))
        Spacer(Modifier.height(20.dp))
        Text(
            title,
            color = Ds.colors.title,
            textAlign = TextAlign.Center,
            style = Ds.type.title1,
        )
        // A null text drops both the body and its 8dp gap, as on the hook page.
        if (text != null) {
            Spacer(Modifier.height(8.dp))
            Text(
                text,
                color = Ds.colors.muted,
                textAlign = TextAlign.Center,
                style = Ds.type.body.copy(letterSpacing = Ds.type.button.letterSpacing),
            )
        }
        Spacer(Modifier.height(20.dp))
    }
    // Buttons sit in a second, unweighted column, so they keep their natural height at the bottom
    // of the parent column.
    Column(
        modifier = Modifier.padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { buttons() }
}

/**
 * The logo row is emitted into the parent column before Page, so it sits above the weighted area.
 * Its centering needs the parent scope.
 */
@Composable
private fun HookPage(scope: ColumnScope, tour: Tour) {
    // Мини-брендинг только на первом экране: логотип + слово.
    Row(
        modifier = with(scope) { Modifier.align(Alignment.CenterHorizontally) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.tordevik_logo),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
        Spacer(Modifier.width(10.dp))
        Text("tordevik", color = Ds.colors.title, style = Ds.type.barTitle)
    }
    Spacer(Modifier.height(16.dp))
    Page(
        scope = scope,
        title = "Запиши откуда угодно —\ntordevik напомнит",
        text = null,
        scene = { modifier -> HookScene(modifier) },
        buttons = {
            PrimaryButton("Попробовать", onClick = { tour.next() })
            Spacer(Modifier.height(52.dp))
        },
    )
}

@Composable
private fun NotifyPage(scope: ColumnScope, tour: Tour) {
    val context = LocalContext.current
    // A null alarmChosen counts the same as false: no alarm, so only notifications are required.
    val alarm = tour.alarmChosen == true

    // Нажимал ли человек «Разрешить»: только после этого сами открываем
    // настройку показа поверх экрана.
    val asked = remember { mutableStateOf(false) }

    // The callback marks the request as made, which askNotifications reads to decide whether the
    // system dialog can still appear. A grant does nothing here; the polling loop notices it and
    // advances.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        NotificationAccess.markRequested(context)
        Analytics.track("permission_result", "perm" to "notifications", "result" to if (ok) "granted" else "denied", "from" to "onboarding")
        // Trace: a first denial (notifyDenied false) switches to the silent page. A denial while
        // already on that page calls tour.next.
        if (!ok && !tour.notifyDenied) tour.notifyDenied = true else if (!ok) tour.next()
    }

    // Следим за доступом: как только всё разрешено — идём дальше.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so one loop runs for as long as NotifyPage is composed. It checks every
        // 700ms and picks up changes made in system settings. It returns right after next, so the
        // tour advances once.
        while (true) {
            if (notificationsReady(context, alarm)) {
                tour.next()
                return@LaunchedEffect
            }
            // Уведомления уже включены, а показ поверх экрана для будильника — нет:
            // после нажатия «Разрешить» сами ведём в его настройку.
            if (asked.value && alarm &&
                NotificationAccess.enabled(context) &&
                !NotificationAccess.alarmScreenAllowed(context)
            ) {
                // The flag is cleared before launching, so the overlay settings open once per tap
                // rather than on every 700ms tick.
                asked.value = false
                // runCatching swallows a failed start, such as ActivityNotFoundException when no
                // activity handles the intent.
                runCatching { context.startActivity(NotificationAccess.alarmScreenSettingsIntent(context)) }
            }
            delay(700)
        }
    }

    // notifyDenied switches between the two versions of the page. Both share the same launcher,
    // asked flag and polling loop.
    if (!tour.notifyDenied) {
        Page(
            scope = scope,
            title = "Разреши уведомления",
            text = if (alarm)
                "Так завтра в 10:00 зазвонит будильник «Позвонить в деканат» — и всё, что ты запишешь."
            else
                "Так завтра в 10:00 придёт «Позвонить в деканат» — и всё, что ты запишешь.",
            scene = { modifier ->
                if (alarm) AlarmReminderScene(modifier) else NotifyReminderScene(modifier)
            },
            buttons = {
                PrimaryButton(
                    "Разрешить",
                    onClick = {
                        askNotifications(context, permission, alarm, scope, asked)
                    },
                )
                Spacer(Modifier.height(4.dp))
                TextButtonDs("Не сейчас", { tour.notifyDenied = true }, color = Ds.colors.muted)
            },
        )
    } else {
        // Second-chance page. "Всё равно без них" advances without any permission.
        Page(
            scope = scope,
            title = "Без уведомлений я промолчу",
            text = "Наступит 10:00 — а телефон ничего не скажет, и дело забудется. Это главное, что умеет tordevik: включи, это секунда.",
            scene = { modifier -> SilentScene(modifier) },
            buttons = {
                PrimaryButton(
                    "Включить уведомления",
                    onClick = {
                        askNotifications(context, permission, alarm, scope, asked)
                    },
                )
                Spacer(Modifier.height(4.dp))
                TextButtonDs("Всё равно без них", { tour.next() }, color = Ds.colors.muted)
            },
        )
    }
}

/** Общий жест «разрешить» для обоих состояний. Итог сверяет цикл в NotifyPage. */
private fun askNotifications(
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
    alarm: Boolean,
    scope: ColumnScope,
    asked: MutableState<Boolean>,
) {
    // Set before branching, so even when the permission dialog path is taken, the loop later opens
    // the overlay settings once notifications become enabled with alarm on.
    asked.value = true
    // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, canAsk stays false
    // and disabled notifications go straight to settings.
    val needsPost = Build.VERSION.SDK_INT >= 33
    // Системный диалог ещё покажется: не спрашивали или система обещает повтор.
    val canAsk = needsPost && (!NotificationAccess.requested(context) ||
        (context as? Activity)?.let {
            // A non-activity context yields null, which compares unequal to true, so canAsk is
            // false.
            ActivityCompat.shouldShowRequestPermissionRationale(it, android.Manifest.permission.POST_NOTIFICATIONS)
        } == true)
    // The first matching branch wins. Example on API 34: notifications off and never requested, so
    // the dialog launches. Requested before with no rationale, so the notification settings open.
    // Notifications on, alarm on, overlay not allowed, so the overlay settings open. Notifications
    // on and no alarm: nothing happens.
    when {
        !NotificationAccess.enabled(context) && canAsk ->
            permission.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        // Системный диалог не покажется → настройки уведомлений.
        !NotificationAccess.enabled(context) ->
            context.startActivity(NotificationAccess.settingsIntent(context))
        // Уведомления есть, но будильнику нужен ещё показ поверх экрана.
        alarm && !NotificationAccess.alarmScreenAllowed(context) ->
            runCatching { context.startActivity(NotificationAccess.alarmScreenSettingsIntent(context)) }
    }
}

@Composable
private fun SignInPage(scope: ColumnScope, tour: Tour) {
    val context = LocalContext.current
    // Read from Account.state at composition time. The LaunchedEffect is keyed on this value, so
    // it restarts and advances when a recomposition flips it to true.
    val signedIn = !Account.state.anonymous && Account.state.userId != null

    // Вошли — идём дальше.
    LaunchedEffect(signedIn) {
        if (signedIn) tour.next()
    }

    // Сеть проверяем раз в 1,5 с: без неё показываем предупреждение.
    val online = remember { mutableStateOf(Network.online(context)) }
    // The remembered initial value covers the first frame. This loop then refreshes it every
    // 1500ms while the page is composed.
    LaunchedEffect(Unit) {
        while (true) {
            online.value = Network.online(context)
            delay(1500)
        }
    }

    // The scene is an empty Spacer that takes the weighted space, pushing the title and text down
    // toward the buttons.
    Page(
        scope = scope,
        title = "Сохрани свои дела",
        text = "Войди — и заметки не потеряются при смене телефона и будут на всех твоих устройствах.",
        scene = { modifier -> Spacer(modifier) },
        buttons = {
            if (!online.value) {
                // The offline banner only adds a notice. The "Войти" button below stays enabled
                // whether or not the device is online.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp)
                        .clip(RoundedCornerShape(14.dp)).background(Ds.colors.field)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DsIcon(R.drawable.ic_m_link, size = 18.dp, tint = Ds.colors.muted)
                    Text(
                        "Нет интернета — войти получится, когда появится сеть. Заметки уже сохранены на телефоне.",
                        color = Ds.colors.muted, style = Ds.type.footnote,
                    )
                }
            }
            PrimaryButton("Войти", onClick = { Account.setSignInVisible(true) })
            Spacer(Modifier.height(4.dp))
            TextButtonDs("Позже", { tour.next() }, color = Ds.colors.muted)
        },
    )
}
