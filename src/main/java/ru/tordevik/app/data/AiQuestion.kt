/*
 * Turns assistant questions from API JSON into an AiQuestion whose options each patch one
 * NoteItem, and writes them back to JSON with timestamps as ISO instants. fromApi builds Option
 * values from each option's "patch" object, and apply later copies those fields onto the item. The
 * setDue and setNudge flags tell "set this field, possibly to null" apart from "leave it as is",
 * because a null dueAt or nudgeAt alone cannot show that difference.
 */
package ru.tordevik.app.data

import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONArray
import org.json.JSONObject
import ru.tordevik.app.data.NoteItem.Companion.dayStart

/**
 * A question the assistant asks about an already-saved item. Each option
 * patches that item on-device.
 */
data class AiQuestion(
    val id: String,
    val itemId: String,
    val text: String,
    val options: List<Option>,
    val expiresAt: Long?,
) {
    /**
     * A null expiresAt never expires, and a question whose expiresAt equals now still counts as
     * live, since the check is strictly less than.
     */
    fun expired(now: Long): Boolean = expiresAt != null && expiresAt < now

    data class Option(
        val label: String,
        val remove: Boolean = false,
        val setDue: Boolean = false,
        val dueAt: Long? = null,
        val allDay: Boolean? = null,
        val kind: NoteCategory? = null,
        val suggested: Boolean? = null,
        val setNudge: Boolean = false,
        val nudgeAt: Long? = null,
    ) {
        /** Apply this option to an item → the patched item, or null when removed. */
        fun apply(item: NoteItem): NoteItem? = when {
            // remove overrides every other patch field, so a removing option drops the item even
            // if it also carries a due date or kind.
            remove -> null
            else -> item
                .let {
                    // When the due date is set without an all_day value, allDay becomes false
                    // rather than keeping the item's old value.
                    if (setDue) it.copy(dueAt = dueAt, allDay = allDay ?: false) else it
                }
                .let { if (kind != null) it.copy(kind = kind) else it }
                .let { if (suggested != null) it.copy(suggested = suggested) else it }
                .let { if (setNudge) it.copy(nudgeAt = nudgeAt) else it }
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("item_id", itemId)
        put("text", text)
        expiresAt?.let { put("expires_at", Instant.ofEpochMilli(it).toString()) }
        put("options", JSONArray().apply {
            options.forEach { o ->
                put(JSONObject().apply {
                    put("label", o.label)
                    put("patch", JSONObject().apply {
                        if (o.remove) put("remove", true)
                        if (o.setDue) {
                            // An explicit JSON null is written so that fromApi still sees the
                            // due_at key, sets setDue, and clears the due date on apply.
                            put("due_at", o.dueAt?.let { Instant.ofEpochMilli(it).toString() }
                                ?: JSONObject.NULL)
                        }
                        o.allDay?.let { put("all_day", it) }
                        // Only "task" and "event" are read back by fromApi, so any other category
                        // becomes a null kind after a round trip.
                        o.kind?.let { put("kind", it.name.lowercase()) }
                        o.suggested?.let { put("suggested", it) }
                        if (o.setNudge) {
                            put("nudge_at", o.nudgeAt?.let { Instant.ofEpochMilli(it).toString() }
                                ?: JSONObject.NULL)
                        }
                    })
                })
            }
        })
    }

    companion object {
        fun fromApi(o: JSONObject?): AiQuestion? {
            if (o == null) return null
            // A question without an options array is rejected outright.
            val arr = o.optJSONArray("options") ?: return null
            val opts = (0 until arr.length()).mapNotNull { i ->
                val j = arr.optJSONObject(i) ?: return@mapNotNull null
                val patch = j.optJSONObject("patch") ?: JSONObject()
                // An option with a missing or empty label is dropped.
                val label = j.optString("label").ifEmpty { return@mapNotNull null }
                // setDue is true whenever due_at or due_date is present, even as null, and
                // due_date takes precedence over due_at for dueAt.
                Option(
                    label = label,
                    remove = patch.optBoolean("remove", false),
                    setDue = patch.has("due_at") || patch.has("due_date"),
                    dueAt = patch.dayStart("due_date")
                        ?: (if (patch.has("due_at") && !patch.isNull("due_at"))
                            parseMillis(patch.optString("due_at")) else null),
                    allDay = when {
                        // A non-null due_date forces allDay to true and ignores any all_day value
                        // beside it.
                        patch.has("due_date") && !patch.isNull("due_date") -> true
                        patch.has("all_day") -> patch.optBoolean("all_day")
                        else -> null
                    },
                    kind = when (patch.optString("kind")) {
                        "task" -> NoteCategory.TASK
                        "event" -> NoteCategory.EVENT
                        else -> null
                    },
                    suggested = if (patch.has("suggested")) patch.optBoolean("suggested") else null,
                    setNudge = patch.has("nudge_at"),
                    nudgeAt = if (patch.has("nudge_at") && !patch.isNull("nudge_at"))
                        parseMillis(patch.optString("nudge_at")) else null,
                )
            }
            // A question that ends up with no usable options is rejected.
            if (opts.isEmpty()) return null
            // Missing id, item_id or text become empty strings, and an expires_at that cannot be
            // parsed leaves the question without expiry.
            return AiQuestion(
                id = o.optString("id"),
                itemId = o.optString("item_id"),
                text = o.optString("text"),
                options = opts,
                expiresAt = o.optString("expires_at").takeIf { it.isNotEmpty() }?.let(::parseMillis),
            )
        }

        /**
         * Parsing needs an explicit offset such as the trailing Z that Instant.toString writes,
         * and any failure yields null.
         */
        private fun parseMillis(v: String): Long? = runCatching {
            OffsetDateTime.parse(v).toInstant().toEpochMilli()
        }.getOrNull()
    }
}
