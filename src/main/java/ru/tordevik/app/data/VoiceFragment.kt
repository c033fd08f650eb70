/*
 * Holds one recorded voice fragment, with its transcription, AI output, document placement and
 * upload status, and converts it to and from org.json objects. toJson writes each field under its
 * own key and leaves out verbatim, digest, suggestion and remoteId when they are null. fromJson
 * reads the same keys back and fills in defaults for any that are absent, and listFromJson applies
 * it to each object in an array. Enums are stored by name, so an unknown name read back falls to
 * TRANSCRIBING or THESES.
 */
package ru.tordevik.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single voice fragment.
 *
 * Serialised to JSON via [toJson] and read back with [fromJson].
 *
 * @property anchorLine Line the fragment is anchored to, or -1.
 */
data class VoiceFragment(
    val id: Long,
    val audioPath: String?,
    val durationMs: Long,
    val createdAt: Long,
    val state: FragmentState = FragmentState.TRANSCRIBING,
    val verbatim: String? = null,
    /** Short gist of the recording. */
    val digest: String? = null,
    val format: FragmentFormat = FragmentFormat.THESES,
    val aiText: String = "",
    /** Smart-insert suggestion: a heading with its items. */
    val suggestion: SmartInsert? = null,
    val placed: Boolean = false,
    val anchorLine: Int = -1,
    /** Working body text. */
    val text: String = "",
    val edited: Boolean = false,
    val detached: Boolean = false,
    /** Remote id, if any. */
    val remoteId: String? = null,
    /** Whether the fragment has been uploaded. */
    val uploaded: Boolean = false,
) {
    /**
     * Derived from detached alone and not serialised, so it needs no key in toJson or fromJson.
     */
    val labeled: Boolean get() = !detached

    fun toJson(): JSONObject = JSONObject().apply {
        put("", id)
        put("audioPath", audioPath)
        put("durationMs", durationMs)
        put("createdAt", createdAt)
        put("state", state.name)
        verbatim?.let { put("verbatim", it) }
        digest?.let { put("digest", it) }
        put("format", format.name)
        put("aiText", aiText)
        // Stored as a nested object whose items list becomes a JSON array, which fromJson reads
        // back index by index.
        suggestion?.let {
            put(
                "suggestion",
                JSONObject()
                    .put("heading", it.heading)
                    .put("items", JSONArray(it.items)),
            )
        }
        put("placed", placed)
        put("anchorLine", anchorLine)
        put("text", text)
        put("edited", edited)
        put("detached", detached)
        remoteId?.let { put("remoteId", it) }
        put("uploaded", uploaded)
    }

    companion object {
        /**
         * Optional strings are read differently: audioPath, digest and remoteId turn an empty
         * string into null, while verbatim keeps an empty string as long as its key is present and
         * not JSON null. Missing numbers read as 0, except anchorLine, which reads as -1.
         */
        fun fromJson(json: JSONObject): VoiceFragment = VoiceFragment(
            id = json.optLong(""),
            audioPath = if (json.isNull("audioPath")) null else json.optString("audioPath").ifEmpty { null },
            durationMs = json.optLong("durationMs"),
            createdAt = json.optLong("createdAt"),
            state = runCatching { FragmentState.valueOf(json.optString("state")) }
                .getOrDefault(FragmentState.TRANSCRIBING),
            verbatim = json.optString("verbatim")
                .takeIf { json.has("verbatim") && !json.isNull("verbatim") },
            digest = json.optString("digest").ifEmpty { null }
                .takeIf { json.has("digest") && !json.isNull("digest") },
            format = runCatching { FragmentFormat.valueOf(json.optString("format")) }
                .getOrDefault(FragmentFormat.THESES),
            aiText = json.optString("aiText", ""),
            suggestion = json.optJSONObject("suggestion")?.let {
                // A suggestion without an items array reads as an empty list, and a missing
                // heading reads as an empty string.
                SmartInsert(
                    heading = it.optString("heading"),
                    items = it.optJSONArray("items")?.let { arr ->
                        (0 until arr.length()).map(arr::optString)
                    } ?: emptyList(),
                )
            },
            placed = json.optBoolean("placed", false),
            anchorLine = json.optInt("anchorLine", -1),
            text = json.optString("text", ""),
            edited = json.optBoolean("edited", false),
            detached = json.optBoolean("detached", false),
            remoteId = json.optString("remoteId").ifEmpty { null }
                .takeIf { json.has("remoteId") && !json.isNull("remoteId") },
            uploaded = json.optBoolean("uploaded", false),
        )

        fun listFromJson(arr: JSONArray?): List<VoiceFragment> {
            if (arr == null) return emptyList()
            // Entries that are not JSON objects are dropped, so the result can be shorter than
            // arr.
            return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fromJson) }
        }
    }
}
