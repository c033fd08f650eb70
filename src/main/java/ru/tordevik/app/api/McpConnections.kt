package ru.tordevik.app.api

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Доступы Claude к памяти. Список, вручную созданный доступ (→
 *  показ токена разово), привязка по коду (код от Claude → согласие →
 *  авторизация) и отзыв. */
object McpConnections {
    private const val PREFS = "mcp_connections"

    /** Версия текста согласия, отправляемая вместе с решением пользователя. */
    const val CONSENT_VERSION = "mcp-2026-10-08"

    /** Версия согласия на запись в память. */
    const val WRITE_CONSENT_VERSION = "mcp-write-2026-10-10"

    data class Connection(
        val id: String,
        val kind: String,
        val name: String,
        val prefix: String,
        val clientHost: String?,
        val createdAt: String,
        val lastUsedAt: String?,
        /** Разрешено ли ассистенту писать в память; по умолчанию доступ только на чтение. */
        val canWrite: Boolean = false,
    )

    /** Одноразовый секрет ручного подключения: токен + URL MCP-сервера. */
    data class Created(val connection: Connection, val token: String, val url: String)

    /** Пришёл код от Claude, ждёт решения пользователя. */
    data class Approval(
        val requestId: String,
        val clientName: String,
        val clientHost: String,
        val local: Boolean,
    )

    fun list(context: Context): List<Connection> {
        /**
         * A null response returns an empty list and leaves the cache untouched, so cached() still
         * shows the previous list.
         */
        val obj = ApiClient.get(context, "/v1/mcp/tokens") ?: return emptyList()
        val arr = obj.optJSONArray("tokens") ?: return emptyList()
        /**
         * The raw array is stored as received, so cached() parses it with the same rules as here.
         */
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("list", arr.toString()).apply()
        return (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }

    /** Последний успешно загруженный список — для показа оффлайн.
     *  Нет кэша или он нечитаем → null. */
    fun cached(context: Context): List<Connection>? = runCatching {
        // This return leaves cached() itself, so a missing cache gives null; a parse failure also
        // gives null through getOrElse.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("list", null) ?: return null
        val arr = JSONArray(raw)
        (0 until arr.length()).map { parse(arr.getJSONObject(it)) }
    }.getOrElse { null }

    /** Согласие на запись в память для уже выпущенного коннектора. */
    fun setWrite(context: Context, id: String, allow: Boolean): Connection {
        val body = JSONObject().put("allow", allow)
        // The consent version is sent only when granting write; revoking sends just the flag.
        if (allow) body.put("consent_version", WRITE_CONSENT_VERSION)
        // A null response throws here instead of returning a Connection.
        return parse(ApiClient.post(context, "/v1/mcp/tokens/$id/write", body, false)!!)
    }

    /** Вручную созданный доступ: вместе с запросом отправляется версия согласия, в ответе
     *  токен показывается ровно один раз. */
    fun create(context: Context, name: String): Created {
        val body = JSONObject().put("name", name).put("consent_version", CONSENT_VERSION)
        val obj = ApiClient.post(context, "/v1/mcp/tokens", body, false)!!
        // The token and url are read only from this response; either missing throws.
        return Created(parse(obj), obj.getString("token"), obj.getString("url"))
    }

    /** Находит ожидающий запрос на привязку по коду от Claude. */
    fun lookup(context: Context, code: String): Approval {
        val obj = ApiClient.post(context, "/v1/mcp/approvals/lookup", JSONObject().put("code", code))!!
        // A missing local flag counts as false.
        return Approval(
            requestId = obj.getString("request_id"),
            clientName = obj.getString("client_name"),
            clientHost = obj.getString("client_host"),
            local = obj.optBoolean("local"),
        )
    }

    /**
     * allowWrite is ignored unless approve is true.
     */
    fun decide(
        context: Context,
        requestId: String,
        approve: Boolean,
        allowWrite: Boolean = false,
    ) {
        val body = JSONObject().put("approve", approve)
        if (approve) body.put("consent_version", CONSENT_VERSION)
        // Запись в память — отдельное явное решение в том же листе согласия;
        // при отказе не отправляется.
        if (approve && allowWrite) {
            body.put("allow_write", true).put("write_consent_version", WRITE_CONSENT_VERSION)
        }
        // The response is not read; only a thrown error signals failure.
        ApiClient.post(context, "/v1/mcp/approvals/$requestId", body, false)
    }

    fun revoke(context: Context, id: String) {
        ApiClient.delete(context, "/v1/mcp/tokens/$id")
    }

    /** API base + /mcp — адрес MCP-сервера, который вписывается коннектором Claude. */
    val serverUrl: String get() = "${ApiClient.baseUrl}/mcp"

    /**
     * org.json's optString turns a JSON null into the text "null", so that value and the empty
     * string both become null.
     */
    private fun parse(o: JSONObject) = Connection(
        id = o.getString("id"),
        // без поля kind считается ручным доступом "key"
        kind = o.optString("kind", "key"),
        name = o.getString("name"),
        prefix = o.optString("prefix"),
        clientHost = o.optString("client_host").takeIf { it.isNotEmpty() && it != "null" },
        createdAt = o.getString("created_at"),
        lastUsedAt = o.optString("last_used_at").takeIf { it.isNotEmpty() && it != "null" },
        // без поля can_write доступ считается только на чтение
        canWrite = o.optBoolean("can_write", false),
    )
}
