package ru.tordevik.app.data

import android.content.Context
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import ru.tordevik.app.api.ApiClient
import ru.tordevik.app.api.ApiException

/**
 * Согласие на условия и обработку данных.
 * Принятые версии хранятся на устройстве и отправляются на сервер
 * (/v1/consents).
 */
object LegalConsent {
    private const val FILE = "legal"
    const val CODE = "legal_consent_required"

    /** Требуемые версии документов. */
    val REQUIRED: Map<String, String> = linkedMapOf(
        "terms" to "2026-10-04",
        "privacy" to "2026-10-09",
        "consent_service" to "2026-10-09",
    )

    private fun sp(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, 0)

    /** Приняты ли сейчас действующие версии. */
    fun isAccepted(context: Context): Boolean {
        val p = sp(context)
        // A document counts as accepted only if its stored version equals the required one. A
        // missing key or an older date returns false, so changing a REQUIRED date asks for consent
        // again.
        return LegalRules.accepted(REQUIRED) { p.getString("v_$it", null) }
    }

    fun accept(context: Context, now: Long = System.currentTimeMillis()) {
        val e = sp(context).edit()
        REQUIRED.forEach { (doc, ver) ->
            e.putString("v_$doc", ver).putLong("t_$doc", now)
        }
        // commit() writes synchronously, so a following isAccepted call already sees the new
        // versions. All documents share one timestamp.
        e.commit()
    }

    /** Записи о принятии для отправки на сервер; пусто, если не приняты. */
    fun items(context: Context): JSONArray {
        val p = sp(context)
        val arr = JSONArray()
        // Either every required document is listed or none. accepted_at is an ISO-8601 instant,
        // for example 0 ms gives 1970-01-01T00:00:00Z.
        if (isAccepted(context)) REQUIRED.forEach { (doc, ver) ->
            arr.put(JSONObject()
                .put("document", doc)
                .put("version", ver)
                .put("accepted_at", Instant.ofEpochMilli(p.getLong("t_$doc", 0)).toString()))
        }
        return arr
    }

    /** Шлюз для действий, требующих согласия. */
    fun require(context: Context) {
        if (!isAccepted(context))
            throw ApiException(403, CODE, "Не приняты условия использования")
    }

    /** Если сервер требует те же версии, что приняты на устройстве, заново
     *  отправляет записи о согласии и возвращает true — можно повторить
     *  исходный запрос. */
    internal fun resend(context: Context, e: ApiException, token: String?): Boolean {
        val req = e.details?.optJSONObject("required") ?: return false
        val got = req.keys().asSequence().associateWith { req.optString(it) }
        // Map equality ignores key order, but the server's set of documents and versions must
        // match exactly. One extra or missing document returns false.
        if (got != REQUIRED || !isAccepted(context)) return false
        val arr = items(context)
        for (i in 0 until arr.length())
            ApiClient.send("POST", "/v1/consents", arr.getJSONObject(i), token)
        return true
    }
}
