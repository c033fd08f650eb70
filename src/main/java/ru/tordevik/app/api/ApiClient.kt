package ru.tordevik.app.api

import android.content.Context
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.TimeZone
import org.json.JSONObject
import ru.tordevik.app.BuildConfig
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.data.LegalConsent

/**
 * HTTP-клиент сервера. Токен берётся из AuthStore и подставляется
 * автоматически.
 *
 * По умолчанию сетевой сбой повторяется один раз после короткой паузы.
 * POST можно отправить без повтора через `retryOnNetworkError = false`.
 */
object ApiClient {
    /**
     * BuildConfig.API_BASE_URL; the JVM property `tordevik.api.url` points runs and tests at another
     * server (the backend stand-in on 127.0.0.1, stubs/backend). Read on each call.
     */
    val baseUrl: String
        get() = (System.getProperty("tordevik.api.url") ?: BuildConfig.API_BASE_URL).trimEnd('/')

    /**
     * Стабильный ключ устройства: первые 16 байт sha256 от префикса и
     * ANDROID_ID в hex. Вычисляется в [init].
     */
    @Volatile
    private var deviceKey: String? = null

    /**
     * Коды ошибок, означающие, что сессия приложения недействительна.
     * Только при них 401 лечится повторным входом; остальные ошибки
     * пробрасываются вызывающему.
     */
    private val SESSION_ERRORS = setOf(
        "token_expired", "token_invalid", "session_revoked", "unauthorized"
    )

    /** Пауза перед единственным повтором после сетевого сбоя. */
    private const val RETRY_DELAY_MS = 1500L

    fun init(context: Context) {
        // Repeat calls do nothing. If ANDROID_ID is null, deviceKey stays null, X-Device-Key is
        // left out, and a later init can try again.
        if (deviceKey != null) return
        val androidId = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ANDROID_ID
        ) ?: return
        val dg = MessageDigest.getInstance("SHA-256")
            .digest("demoapp:$androidId".toByteArray())
        // 16 bytes at two hex digits each give a 32-character key.
        deviceKey = dg.take(16).joinToString("") { "%02x".format(it) }
    }

    @Throws(ApiException::class)
    fun get(context: Context, path: String): JSONObject? = call(context, "GET", path, null)

    @Throws(ApiException::class)
    fun delete(context: Context, path: String): JSONObject? = call(context, "DELETE", path, null)

    @Throws(ApiException::class)
    fun post(
        context: Context,
        path: String,
        body: JSONObject,
        retryOnNetworkError: Boolean = true,
    ): JSONObject? = call(context, "POST", path, body, retryOnNetworkError)

    @Throws(ApiException::class)
    private fun call(
        context: Context,
        method: String,
        path: String,
        body: JSONObject?,
        retry: Boolean = true,
    ): JSONObject? {
        LegalConsent.require(context)

        val first = AuthStore.accessToken(context)
        // retry only switches the network retry; the consent and 401 branches below still repeat
        // the request once.
        fun once(token: String?) = if (retry) send(method, path, body, token)
            else sendOnce(method, path, body, token)
        return try {
            once(first)
        } catch (e: ApiException) {
            // An exception from the repeated request is not caught again and goes to the caller.
            if (e.code == "legal_consent_required" && LegalConsent.resend(context, e, token = first)) {
                // согласие отправлено заново — повторяем запрос с тем же токеном.
                once(first)
            } else if (e.status == 401 && e.code in SESSION_ERRORS) {
                // просроченный access → рефреш; сессия отозвана/неизвестна →
                // повторный вход. Запрос повторяется ровно один раз.
                once(
                    if (e.code == "token_expired") AuthStore.refresh(context, first)
                    else AuthStore.signInAgain(context, first)
                )
            } else {
                throw e
            }
        }
    }

    /** Один повтор после паузы при сетевом сбое; ошибки API не повторяются. */
    internal fun send(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): JSONObject? = try {
        // ApiException extends IOException, so it lands in this catch too and is rethrown; only
        // transport failures get the second attempt.
        sendOnce(method, path, body, token)
    } catch (e: IOException) {
        // ApiException — это ответ сервера, а не сетевой сбой: не повторяем.
        if (e is ApiException) throw e
        Thread.sleep(RETRY_DELAY_MS)
        // An IOException from this second attempt goes to the caller; there is no third try.
        sendOnce(method, path, body, token)
    }

    private fun sendOnce(
        method: String,
        path: String,
        body: JSONObject?,
        token: String?,
    ): JSONObject? {
        val conn = URL("$baseUrl$path").openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = method
                connectTimeout = 10000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
                setRequestProperty("X-Platform", "android")
                // Часовой пояс устройства как IANA-id (напр. Europe/Moscow).
                setRequestProperty("X-Timezone", TimeZone.getDefault().id)
                deviceKey?.let { setRequestProperty("X-Device-Key", it) }
                setRequestProperty(
                    "X-App-State",
                    if (Analytics.foreground) "foreground" else "background",
                )
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // toByteArray uses UTF-8 by default, which matches the charset in
                    // Content-Type.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val code = conn.responseCode
            // Codes below 400 read inputStream and the rest read errorStream. errorStream may be
            // null, in which case text is "" and the code falls back to "http_<status>", e.g.
            // "http_502".
            val stream = if (code < 400) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A 2xx response with a blank body returns null instead of failing inside JSONObject.
            if (code < 400) return if (text.isBlank()) null else JSONObject(text)

            // единый формат ошибок: { "error": { "code", "message", "details"? } }
            val err = runCatching {
                JSONObject(text).getJSONObject("error")
            }.getOrNull()
            throw ApiException(
                status = code,
                code = err?.optString("code").orEmpty().ifEmpty { "http_$code" },
                message = err?.optString("message").orEmpty(),
                details = err?.optJSONObject("details"),
            )
        } finally {
            // Runs after both a normal return and a thrown ApiException.
            conn.disconnect()
        }
    }
}
