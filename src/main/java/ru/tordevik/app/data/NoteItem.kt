package ru.tordevik.app.data

import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Общая модель note/event: таск (с напоминанием или без) и событие.
 */
data class NoteItem(
    val id: String = UUID.randomUUID().toString(),
    val kind: NoteCategory = NoteCategory.TASK,
    val text: String,
    /** Когда делать (TASK) / начало (EVENT); `null`, если срока нет. */
    val dueAt: Long? = null,
    val allDay: Boolean = false,
    /** Конец события. */
    val endAt: Long? = null,
    /** Адрес места или `null`. */
    val place: String? = null,
    /** Контур подготовки или `null`. */
    val prep: Prep? = null,
    val remindBeforeMin: Int? = null,
    /** Предложенная, ещё не подтверждённая запись — не звонит. */
    val suggested: Boolean = false,
    /** Заглушена — не звонит. */
    val mute: Boolean = false,
    val nudgeAt: Long? = null,
    val done: Boolean = false,
    val doneAt: Long? = null,
    val timer: Boolean = false,
    val source: String = "user",
) {
    val isEvent get() = kind == NoteCategory.EVENT

    /**
     * Звонит ли запись: есть срок, и она не предложенная ([suggested]), не заглушена ([mute])
     * и не завершена ([done]).
     */
    val rings: Boolean
        get() = dueAt != null && !suggested && !mute && !done

    /** Тот же snake_case-словарь, что и [toApi]. */
    fun toJson(): JSONObject = toApi()

    fun toApi(): JSONObject = JSONObject().apply {
        put("id", id)
        put("kind", kind.name.lowercase()) // "task" | "event"
        // Blank or whitespace-only text is sent as the default, and anything past 500 characters
        // is cut off.
        put("text", text.trim().ifEmpty { "Дело" }.take(500))
        // Ровно ОДНО поле несёт «когда»: due_date (YYYY-MM-DD, для allDay) ИЛИ due_at (ISO).
        put(
            "due_at",
            if (allDay) JSONObject.NULL else (dueAt?.let { iso(it) } ?: JSONObject.NULL),
        )
        // Converted in the device's zone, so on the way back dayStart gives local midnight of that
        // date and any time of day in dueAt is dropped.
        put("due_date", if (allDay) (dueAt?.let { isoDate(it) } ?: JSONObject.NULL) else JSONObject.NULL)
        // allDay без дедлайна отправляется как false.
        put("all_day", allDay && dueAt != null)
        put("end_at", endAt?.let { iso(it) } ?: JSONObject.NULL)
        put("place", place?.take(200) ?: JSONObject.NULL)
        put("prep", prep?.api ?: JSONObject.NULL)
        put("remind_before_min", remindBeforeMin ?: JSONObject.NULL)
        put("suggested", suggested)
        put("mute", mute)
        put("nudge_at", nudgeAt?.let { iso(it) } ?: JSONObject.NULL)
        put("done", done)
        put("done_at", doneAt?.let { iso(it) } ?: JSONObject.NULL)
        put("timer", timer)
        put("source", source)
    }

    companion object {
        /** Из snake_case-словаря → запись. `null`, если kind нераспознан. */
        fun fromApi(o: JSONObject): NoteItem? {
            val kind = when (o.optString("kind")) {
                "task" -> NoteCategory.TASK
                "event" -> NoteCategory.EVENT
                else -> return null
            }
            return NoteItem(
                id = o.optString("id").ifEmpty { java.util.UUID.randomUUID().toString() },
                kind = kind,
                text = o.optString("text").ifEmpty { "Дело" },
                dueAt = o.dayStart("due_date") ?: millis(o, "due_at"),
                allDay = o.dayStart("due_date") != null || o.optBoolean("all_day", false),
                endAt = millis(o, "end_at"),
                place = str(o, "place"),
                prep = Prep.of(str(o, "prep")),
                remindBeforeMin = if (o.has("remind_before_min") && !o.isNull("remind_before_min")) {
                    o.optInt("remind_before_min")
                } else {
                    null
                },
                suggested = o.optBoolean("suggested", false),
                mute = o.optBoolean("mute", false),
                nudgeAt = millis(o, "nudge_at"),
                done = o.optBoolean("done", false),
                doneAt = millis(o, "done_at"),
                timer = o.optBoolean("timer", false),
                source = str(o, "source") ?: "user",
            )
        }

        /** Парсит массив в записи, пропуская нераспознанные. */
        fun listFromApi(a: JSONArray?): List<NoteItem> {
            if (a == null) return emptyList()
            val out = ArrayList<NoteItem>()
            // Non-object elements and unknown kinds are skipped, so the result can be shorter than
            // the array. Order is kept.
            for (i in 0 until a.length()) fromApi(a.optJSONObject(i) ?: continue)?.let(out::add)
            return out
        }

        /** Сериализует записи в json-массив через [toJson]. */
        fun listToJson(items: List<NoteItem>): JSONArray =
            JSONArray().also { a -> items.forEach { a.put(it.toJson()) } }

        /** Инстант как ISO-8601 в UTC (`...Z`). */
        private fun iso(millis: Long): String = Instant.ofEpochMilli(millis).toString()

        /** ISO-дата (`YYYY-MM-DD`) по локальной дате инстанта — для `due_date`. */
        private fun isoDate(millis: Long): String =
            Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

        /**
         * Дата `YYYY-MM-DD` из поля [key] → локальная полночь в мс, либо `null`.
         */
        internal fun JSONObject.dayStart(key: String): Long? {
            val raw = str(this, key) ?: return null
            return runCatching {
                // take(10) lets a full timestamp in due_date count as its date part. An unparsable
                // value gives null, so dueAt falls back to due_at.
                LocalDate.parse(raw.take(10)).atStartOfDay(ZoneId.systemDefault())
                    .toInstant().toEpochMilli()
            }.getOrNull()
        }

        /**
         * A missing key, a JSON null and an empty string all read as null here.
         */
        private fun str(o: JSONObject, key: String): String? =
            o.takeIf { it.has(key) && !it.isNull(key) }?.optString(key)?.takeIf { it.isNotEmpty() }

        // Сначала ISO со смещением, затем ISO-инстант; иначе null.
        private fun millis(o: JSONObject, key: String): Long? {
            val raw = str(o, key) ?: return null
            // The offset form is tried first, then a bare instant. If both fail the field is null
            // rather than an error.
            return runCatching { OffsetDateTime.parse(raw).toInstant().toEpochMilli() }
                .recoverCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
        }
    }
}
