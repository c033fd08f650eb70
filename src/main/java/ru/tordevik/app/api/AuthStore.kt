package ru.tordevik.app.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.Prefs

object AuthStore {

    private const val TAG = "AuthStore"
    private const val FILE = "auth"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EXPIRES_AT = "access_expires_at"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_ANONYMOUS = "is_anonymous"
    private const val KEY_NAME = "display_name"
    private const val KEY_EMAIL = "email"
    private const val KEY_PROVIDERS = "providers"
    private const val KEY_NEEDS_SIGN_IN = "needs_sign_in"

    /**
     * Провайдер OAuth-входа: [path] — часть пути `POST /v1/auth/oauth/{path}`, [title] — название
     * для экрана входа.
     */
    enum class Provider(val path: String, val title: String) {
        YANDEX("yandex", "Яндекс ID"),
        VK("vk", "VK ID"),
    }

    /** Сводка аккаунта из локального хранилища для экрана входа. */
    data class Account(
        val userId: String?,
        val anonymous: Boolean,
        val name: String?,
        val email: String?,
        val providers: List<String>,
        val needsSignIn: Boolean,
    )

    /** Код ошибки [ApiException], означающий «нужен вход заново». */
    const val CODE_SIGN_IN_REQUIRED = "sign_in_required"

    private const val EXPIRY_MARGIN_MS = 60_000L

    private fun sharedPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun userId(context: Context): String? = sharedPrefs(context).getString(KEY_USER_ID, null)

    /**
     * Defaults to true when nothing is stored, so lost() with an empty store falls through to an
     * anonymous sign-in.
     */
    fun isAnonymous(context: Context): Boolean =
        sharedPrefs(context).getBoolean(KEY_ANONYMOUS, true)

    /** Локальная сводка для экрана входа — БЕЗ сети: мгновенно, работает офлайн. */
    fun account(context: Context): Account {
        val prefs = sharedPrefs(context)
        return Account(
            userId = prefs.getString(KEY_USER_ID, null),
            anonymous = prefs.getBoolean(KEY_ANONYMOUS, true),
            name = prefs.getString(KEY_NAME, null),
            email = prefs.getString(KEY_EMAIL, null),
            providers = prefs.getString(KEY_PROVIDERS, null)
                ?.split(',')?.filter { it.isNotEmpty() } ?: emptyList(),
            needsSignIn = prefs.getBoolean(KEY_NEEDS_SIGN_IN, false),
        )
    }

    /**
     * Access-токен для запроса. Синхронизировано с [refresh]/[signInAgain], чтобы два потока
     * не сделали refresh одновременно.
     */
    @Synchronized
    fun accessToken(context: Context): String {
        val prefs = sharedPrefs(context)
        // Потеря постоянной сессии — явное состояние «нужен вход», а НЕ анонимная подмена.
        if (prefs.getBoolean(KEY_NEEDS_SIGN_IN, false)) throw signInRequired()
        val access = prefs.getString(KEY_ACCESS, null)
        val hasRefresh = prefs.getString(KEY_REFRESH, null) != null
        // With either token missing, a new anonymous session is started, whatever account was
        // stored before.
        if (access == null || !hasRefresh) return signIn(context)
        val expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L)
        // The token counts as expired 60 s early. With expiresAt = now + 30 000 it is refreshed,
        // not sent, so it cannot lapse while a request is in flight.
        return if (System.currentTimeMillis() < expiresAt - EXPIRY_MARGIN_MS) access
        else refresh(context, access)
    }

    /**
     * Меняет access на свежий через refresh-токен — ТОЛЬКО если сохранён ещё тот токен, по
     * которому упал запрос ([staleAccess]). Если в хранилище уже другой токен, возвращается он.
     */
    @Synchronized
    fun refresh(context: Context, staleAccess: String): String {
        val prefs = sharedPrefs(context)
        val current = prefs.getString(KEY_ACCESS, null)
        // Another thread has already replaced the failed token. Return that one rather than
        // spending the refresh token a second time.
        if (current != null && current != staleAccess) return current
        val refreshToken = prefs.getString(KEY_REFRESH, null) ?: return lost(context, "нет refresh-токена")
        val resp = try {
            ApiClient.send(
                "POST",
                "/v1/auth/refresh",
                JSONObject().put("refresh_token", refreshToken),
                token = null,
            ) ?: JSONObject()
        } catch (e: ApiException) {
            // Сессию уносит только 401; прочие ошибки поднимаем, сессия не сбрасывается.
            if (e.status != 401) throw e
            return lost(context, e.code)
        }
        return save(context, resp)
    }

    /**
     * Сервер отверг access-токен. Если в хранилище уже другой токен (не [staleAccess]),
     * возвращается он; иначе сессия считается потерянной.
     */
    @Synchronized
    fun signInAgain(context: Context, staleAccess: String): String {
        val current = sharedPrefs(context).getString(KEY_ACCESS, null)
        if (current != null && current != staleAccess) return current
        return lost(context, "access-токен отвергнут")
    }

    /**
     * Вход аккаунтом (OAuth): [token] — access-токен провайдера, полученный в диалоге. Возвращает
     * true, если сервер сообщил о переносе заметок из другого аккаунта (`merged_from`).
     *
     * Если сессия потеряна (нужен вход) — сперва заводим новую анонимную; при ошибке флаг
     * «нужен вход» возвращается, а токены стираются.
     */
    @Synchronized
    fun signInWith(context: Context, provider: Provider, token: String): Boolean {
        val prefs = sharedPrefs(context)
        val lostSession = prefs.getBoolean(KEY_NEEDS_SIGN_IN, false)
        val resp = try {
            // accessToken throws while needs_sign_in is set, so the flag is cleared only after the
            // new anonymous tokens are saved.
            if (lostSession) {
                save(context, ApiClient.send("POST", "/v1/auth/anonymous", anonymousBody(context), null) ?: JSONObject())
                    .also { prefs.edit().putBoolean(KEY_NEEDS_SIGN_IN, false).commit() }
            }
            ApiClient.post(
                context, "/v1/auth/oauth/${provider.path}",
                JSONObject().put("access_token", token),
            ) ?: JSONObject()
        } catch (e: Exception) {
            // Флаг на место, где был (и только если был).
            if (lostSession) prefs.edit().putBoolean(KEY_NEEDS_SIGN_IN, true)
                .remove(KEY_ACCESS).remove(KEY_REFRESH).commit()
            throw e
        }
        // Reading "user" first means a response without it throws before any tokens are stored.
        val user = resp.getJSONObject("user")
        saveUser(context, user)
        save(context, resp)
        val merged = !resp.isNull("merged_from")
        if (merged) Log.i(TAG, "заметки аккаунта ${resp.getString("merged_from")} перенесены")
        return merged
    }

    /** Сбрасывает сессию БЕЗ обращения к серверу. */
    @Synchronized
    fun forget(context: Context) {
        // clear() also drops needs_sign_in, so the next accessToken starts an anonymous session.
        sharedPrefs(context).edit().clear().commit()
    }

    /**
     * Выход по воле пользователя: сообщает серверу о выходе и стирает локальные данные.
     * Сервер недоступен — всё равно чистим локально.
     */
    @Synchronized
    fun signOut(context: Context) {
        val access = sharedPrefs(context).getString(KEY_ACCESS, null)
        if (access != null) {
            // A server failure is only logged. Local data is cleared regardless.
            runCatching { ApiClient.send("POST", "/v1/auth/logout", null, access) }
                .onFailure { Log.w(TAG, "logout на сервере не прошёл: $it") }
        }
        sharedPrefs(context).edit().clear().commit()
    }

    private fun lost(context: Context, reason: String): String {
        // Постоянная сессия отвергнута → НЕЛЬЗЯ молча плодить пустой анонимный аккаунт:
        // метим needs_sign_in и фейлим ЯВНО. Анонимная — самопочинка.
        return if (!isAnonymous(context)) {
            Log.w(TAG, "сессия постоянного аккаунта потеряна ($reason) — нужен вход")
            sharedPrefs(context).edit().putBoolean(KEY_NEEDS_SIGN_IN, true)
                .remove(KEY_ACCESS).remove(KEY_REFRESH).commit()
            throw signInRequired()
        } else {
            Log.w(TAG, "сессию не восстановить ($reason) — новый анонимный вход")
            signIn(context)
        }
    }

    /**
     * The 401 status matches a server rejection. Callers tell the two apart by
     * CODE_SIGN_IN_REQUIRED.
     */
    private fun signInRequired(): ApiException = ApiException(
        status = 401,
        code = CODE_SIGN_IN_REQUIRED,
        message = "нужно войти снова",
    )

    private fun anonymousBody(context: Context): JSONObject {
        LegalConsent.require(context)
        return JSONObject()
            .put("installation_id", Prefs.deviceId(context))
            .put("platform", "android")
            .put("consents", LegalConsent.items(context))
    }

    private fun signIn(context: Context): String {
        val resp = ApiClient.send(
            "POST",
            "/v1/auth/anonymous",
            anonymousBody(context),
            token = null,
        ) ?: JSONObject()
        saveUser(context, resp.getJSONObject("user"))
        return save(context, resp)
    }

    private fun saveUser(context: Context, user: JSONObject) {
        val providers = user.optJSONArray("providers")
        sharedPrefs(context).edit()
            .putString(KEY_USER_ID, user.getString("id"))
            .putBoolean(KEY_ANONYMOUS, user.optBoolean(KEY_ANONYMOUS, true))
            .putString(KEY_NAME, if (user.isNull(KEY_NAME)) null else user.optString(KEY_NAME).takeIf(String::isNotBlank))
            .putString(KEY_EMAIL, if (user.isNull(KEY_EMAIL)) null else user.optString(KEY_EMAIL).takeIf(String::isNotBlank))
            .putString(KEY_PROVIDERS, (0 until (providers?.length() ?: 0)).joinToString(",") { providers!!.getString(it) })
            .commit()
    }

    private fun save(context: Context, tokens: JSONObject): String {
        val access = tokens.getString("access_token")
        sharedPrefs(context).edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, tokens.getString("refresh_token"))
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L)
            .commit()
        return access
    }
}
