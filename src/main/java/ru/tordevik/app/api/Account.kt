package ru.tordevik.app.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import kotlin.concurrent.thread
import ru.tordevik.app.data.ChatStore
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.sync.EditSessions
import ru.tordevik.app.sync.SyncEngine
import ru.tordevik.app.sync.SyncStore

/**
 * Аккаунт для интерфейса: наблюдаемая сводка [state] (из AuthStore, без сети), экран входа
 * [signInVisible], занятость [busy] и действия — вход, выход, удаление аккаунта.
 * Действия идут в фоне; итог и колбэки — на главном потоке.
 */
object Account {
    private const val TAG = "Account"

    /** Сводка аккаунта; обновляется [refresh] после каждой синхронизации и каждого действия. */
    var state: AuthStore.Account by mutableStateOf(
        AuthStore.Account(null, anonymous = true, name = null, email = null, providers = emptyList(), needsSignIn = false)
    )
        private set

    /** Показан ли экран входа. */
    var signInVisible: Boolean by mutableStateOf(false)

    @JvmName("showSignIn")
    fun setSignInVisible(visible: Boolean) {
        signInVisible = visible
    }

    /** Идёт вход, выход или удаление: кнопки аккаунта не нажимаются. */
    var busy: Boolean by mutableStateOf(false)
        private set

    private val main = Handler(Looper.getMainLooper())

    fun refresh(context: Context) {
        state = AuthStore.account(context)
    }

    /**
     * Вход токеном провайдера. Заметки, сделанные до входа, остаются: если сервер перенёс их
     * в аккаунт (`merged_from`), устройство принимает аккаунт без повторной отправки. Затем
     * синхронизация; при ошибке экран входа остаётся открытым с текстом [onError].
     */
    fun signIn(context: Context, provider: AuthStore.Provider, token: String, onError: (String) -> Unit) {
        val app = context.applicationContext
        background(app, onError, "Не удалось войти — попробуй ещё раз") {
            if (AuthStore.signInWith(app, provider, token)) {
                AuthStore.userId(app)?.let { SyncStore.adopt(app, it) }
            }
            ({
                signInVisible = false
                Backend.syncNow(app)
            })
        }
    }

    /**
     * Выход: неотправленное пробуем отправить, затем сессия закрывается на сервере и заметки,
     * чаты и состояние синхронизации стираются с телефона. Без связи неотправленное пропадает.
     */
    fun signOut(context: Context) {
        val app = context.applicationContext
        background(app, { Log.w(TAG, it) }, "выход не удался") {
            if (unsent(app) > 0) {
                runCatching { SyncEngine.run(app) }.onFailure { Log.w(TAG, "перед выходом не отправлено: $it") }
            }
            AuthStore.signOut(app)
            wipe(app)
            ({})
        }
    }

    /** Удаление аккаунта и всех его данных на сервере, затем — на телефоне. */
    fun deleteAccount(context: Context, onDeleted: () -> Unit, onError: (String) -> Unit) {
        val app = context.applicationContext
        background(app, onError, "Не удалось удалить аккаунт — попробуй ещё раз") {
            ApiClient.delete(app, "/v1/account")
            // Сессии на сервере больше нет — только забываем её.
            AuthStore.forget(app)
            wipe(app)
            onDeleted
        }
    }

    /** Сколько заметок ещё не отправлено на сервер. */
    fun unsent(context: Context): Int {
        NotesStore.init(context)
        return NotesStore.dirtyNotes().size
    }

    private fun wipe(context: Context) {
        NotesStore.init(context)
        NotesStore.wipe(context)
        ChatStore.init(context)
        ChatStore.clearAll()
        SyncStore.clear(context)
        EditSessions.clear()
    }

    /**
     * [work] в фоне, пока [busy]; его результат — действие для главного потока. Сбой —
     * [onError] с текстом для человека ([failed] или «нет связи»).
     */
    private fun background(context: Context, onError: (String) -> Unit, failed: String, work: () -> () -> Unit) {
        if (busy) return
        busy = true
        thread(name = TAG) {
            val done = try {
                work()
            } catch (e: Exception) {
                Log.w(TAG, failed, e)
                val why = if (e is IOException && e !is ApiException) "Нет связи с сервером — проверь интернет" else failed
                ({ onError(why) })
            }
            main.post {
                busy = false
                refresh(context)
                done()
            }
        }
    }
}
