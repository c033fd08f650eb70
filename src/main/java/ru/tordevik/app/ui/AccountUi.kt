/*
 * Compose UI for the account part of settings and for signing in through Yandex ID or VK ID.
 * AccountSettingsSection reads Account.state to choose its title and detail lines, then either
 * raises Account.signInVisible or opens SignOutDialog. SignInScreen draws nothing until that flag
 * is set, then shows a full-screen dialog. Both providers hand their token to Account.signIn with
 * a shared callback that fills the error banner. Account.busy disables the buttons and blocks
 * closing while a request runs. The VK button calls VKID.instance, and initLoginSdks is what
 * initialises VK ID.
 */
package ru.tordevik.app.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vk.id.AccessToken
import com.vk.id.VKID
import com.vk.id.VKIDAuthFail
import com.vk.id.auth.AuthCodeData
import com.vk.id.auth.VKIDAuthCallback
import com.vk.id.auth.VKIDAuthParams
import com.yandex.authsdk.YandexAuthLoginOptions
import com.yandex.authsdk.YandexAuthOptions
import com.yandex.authsdk.YandexAuthResult
import com.yandex.authsdk.YandexAuthSdk
import ru.tordevik.app.api.Account
import ru.tordevik.app.api.AuthStore
import ru.tordevik.app.ui.design.DsDialog
import ru.tordevik.app.ui.design.PrimaryButton
import ru.tordevik.app.ui.design.TextButtonDs
import ru.tordevik.app.ui.theme.Ds

// VK ID SDK is initialised once per process.
private var vkInitialized = false

/**
 * Process-wide guard so repeated calls skip VKID.init; the application context is passed so no
 * activity is kept by the SDK.
 */
fun initLoginSdks(context: Context) {
    if (vkInitialized) return
    VKID.init(context.applicationContext)
    // Set only after init returns, so if VKID.init throws, the next call tries again.
    vkInitialized = true
}

/** Settings › Аккаунт: текущий аккаунт или анонимный вход, кнопка «Выйти»/«Войти»
 *  и подтверждение выхода. */
@Composable
fun AccountSettingsSection() {
    val context = LocalContext.current
    val acc = Account.state
    var confirmSignOut by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Аккаунт", style = Ds.type.footnoteStrong, color = Ds.colors.labelSecondary)
        // needsSignIn is tested before anonymous, so an expired session always shows the re-login
        // text. For a signed account the title falls back from name to email to "Аккаунт". The
        // email goes into the detail only when a name exists, since otherwise it is already the
        // title. With no name, an email and one known provider, the detail is just the "Вход: …"
        // line. With no email and no known provider, it is an empty string.
        val (name, detail) = when {
            acc.needsSignIn -> "Нужно войти снова" to "Сессия завершилась. Заметки на телефоне целы и отправятся после входа"
            acc.anonymous -> "Вход не выполнен" to "Заметки хранятся только на этом телефоне"
            else -> (acc.name ?: acc.email ?: "Аккаунт") to
                listOfNotNull(acc.email.takeIf { acc.name != null }, providersLine(acc.providers)).joinToString(", ")
        }
        Column(Modifier, verticalArrangement = Arrangement.Top) {
            Text(name, style = Ds.type.body, color = Ds.colors.labelPrimary)
            Text(detail, style = Ds.type.footnote, color = Ds.colors.labelSecondary)
        }
        // Anonymous and expired sessions both get the sign-in link; the sign-out link ignores taps
        // while Account.busy is true.
        if (acc.anonymous || acc.needsSignIn) {
            Text(
                "Войти",
                Modifier.clickable { Account.signInVisible = true }.padding(vertical = 4.dp),
                style = Ds.type.body, color = Ds.colors.accent,
            )
        } else {
            Text(
                "Выйти",
                Modifier.clickable(enabled = !Account.busy) { confirmSignOut = true }.padding(vertical = 4.dp),
                style = Ds.type.body, color = Ds.colors.destructive,
            )
        }
    }

    // confirmSignOut is local state, cleared by the dialog's dismiss callback, including after
    // confirming.
    if (confirmSignOut) {
        SignOutDialog(onDismiss = { confirmSignOut = false })
    }
}

@Composable
fun SignOutDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Counted once when the dialog enters composition, so the number stays fixed while it is open;
    // the warning is appended only when it is above zero.
    val unsent = remember { Account.unsent(context) }
    val message = buildString {
        append("Заметки сотрутся с этого телефона, в аккаунте они останутся.")
        if (unsent > 0) {
            append(" Ещё не отправлено: $unsent — попробуем отправить перед выходом, без связи они пропадут.")
        }
    }
    // onConfirm closes the dialog before starting sign-out, so it cannot be confirmed twice.
    DsDialog(
        title = "Выйти из аккаунта?",
        message = message,
        confirmText = "Выйти",
        onConfirm = { onDismiss(); Account.signOut(context) },
        onDismiss = onDismiss,
    )
}

/** Подтверждение удаления аккаунта. */
@Composable
fun DeleteAccountDialog(onDeleted: () -> Unit, onError: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Same order as sign-out: the dialog closes first, and the outcome arrives later through
    // onDeleted or onError.
    DsDialog(
        title = "Удалить аккаунт?",
        message = "Аккаунт, все заметки, голосовые записи, фото и настройки будут удалены с нашего сервера и с " +
            "этого телефона. Восстановить их не получится. Подключённые ИИ-ассистенты потеряют доступ. " +
            "Резервные копии на сервере стираются в течение 30 дней.",
        confirmText = "Удалить навсегда",
        onConfirm = { onDismiss(); Account.deleteAccount(context, onDeleted, onError) },
        onDismiss = onDismiss,
    )
}

/**
 * Public entry for an AuthStore.Account; delegates to the list-based version below.
 */
fun providersLine(account: AuthStore.Account): String? = providersLine(account.providers)

/**
 * Each stored path is matched against AuthStore.Provider paths, and unknown paths are dropped. Two
 * matches give "Вход: A, B" with joinToString's default ", " separator. No match returns null, so
 * listOfNotNull in the settings section leaves it out.
 */
private fun providersLine(providers: List<String>): String? {
    val names = providers.mapNotNull { path ->
        AuthStore.Provider.entries.find { it.path == path }?.title
    }
    return if (names.isEmpty()) null else names.joinToString(prefix = "Вход: ")
}

@Composable
fun SignInScreen() {
    // Returning before any remember means the error and the Yandex SDK state are dropped while
    // hidden, so reopening starts without an old error.
    if (!Account.signInVisible) return
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var error by remember { mutableStateOf<String?>(null) }
    val onError: (String) -> Unit = { error = it }

    // Yandex ID is launched through its ActivityResultContract; VK ID authorizes
    // through the LifecycleOwner directly. Without a Yandex SDK only VK ID is offered.
    val yaSdk = remember { YandexAuthSdk.create(YandexAuthOptions(context)) }
    // The launcher is registered only when the SDK was created, and the Yandex button is shown
    // only then. The remembered SDK does not change, so this branch stays stable across
    // recompositions.
    val yaLauncher = if (yaSdk != null) {
        // A success passes the Yandex token to Account.signIn. A failure sets the banner. Any
        // other result, such as a cancel, is ignored.
        rememberLauncherForActivityResult(contract = yaSdk.contract) { result ->
            when (result) {
                is YandexAuthResult.Success -> Account.signIn(context, AuthStore.Provider.YANDEX, result.token.value, onError)
                is YandexAuthResult.Failure -> error = "Яндекс ID: не удалось войти — попробуй ещё раз"
                else -> Unit
            }
        }
    } else {
        null
    }

    // Полноэкранное окно, без платформенной ширины диалога.
    Dialog(
        onDismissRequest = { if (!Account.busy) Account.signInVisible = false },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The dialog covers the whole screen, so systemBarsPadding keeps its content out from
        // under the status and navigation bars.
        Box(Modifier.fillMaxSize().background(Ds.colors.background).systemBarsPadding()) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This spacer and the one after the description share the free height equally,
                // which centres the heading block and pushes the buttons toward the bottom.
                Spacer(Modifier.weight(1f))
                Text("Вход", style = Ds.type.largeTitle, color = Ds.colors.title)
                Spacer(Modifier.height(12.dp))
                Text(
                    "Войди, чтобы заметки хранились в аккаунте и были на всех твоих телефонах. " +
                        "Заметки, сделанные до входа, сохранятся.",
                    style = Ds.type.subheadline, color = Ds.colors.muted, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.weight(1f))
                error?.let {
                    Text(
                        it,
                        style = Ds.type.footnote, color = Ds.colors.destructive, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().background(Ds.colors.group, RoundedCornerShape(12.dp)).padding(12.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                }
                // Read once per composition and shared by both provider buttons and the "Не
                // сейчас" action.
                val busy = Account.busy
                if (yaLauncher != null) {
                    PrimaryButton(
                        text = if (busy) "Входим…" else "Войти с Яндекс ID",
                        onClick = {
                            error = null
                            yaLauncher.launch(YandexAuthLoginOptions())
                        },
                        enabled = !busy,
                    )
                    Spacer(Modifier.height(10.dp))
                }
                PrimaryButton(
                    text = if (busy) "Входим…" else "Войти с VK ID",
                    onClick = {
                        error = null
                        VKID.instance.authorize(
                            lifecycleOwner = lifecycleOwner,
                            callback = object : VKIDAuthCallback {
                                // Only this access-token path signs in; Account.signIn reports its
                                // own failures through onError.
                                override fun onAuth(accessToken: AccessToken) {
                                    Account.signIn(context, AuthStore.Provider.VK, accessToken.token, onError)
                                }
                                // The authorization-code callback is deliberately empty; no code
                                // exchange happens here.
                                override fun onAuthCode(data: AuthCodeData, isCompletion: Boolean) = Unit
                                override fun onFail(fail: VKIDAuthFail) {
                                    // A user cancel stays silent, and any other VK failure shows
                                    // the banner.
                                    if (fail !is VKIDAuthFail.Canceled) {
                                        onError("VK ID: не удалось войти — попробуй ещё раз")
                                    }
                                }
                            },
                            params = VKIDAuthParams { scopes = setOf("email") },
                        )
                    },
                    enabled = !busy,
                )
                Spacer(Modifier.height(10.dp))
                // Like the dialog's onDismissRequest, this ignores taps while a sign-in request is
                // running.
                TextButtonDs("Не сейчас", { if (!busy) Account.signInVisible = false })
            }
        }
    }
}
