/*
 * Folder is an immutable value with a JSON round trip. New folders get a random uuid, the current
 * time and dirty set to true. fromJson tolerates missing fields, rejects blank names and maps
 * unknown colours to YELLOW.
 */
package ru.tordevik.app.data

import java.util.UUID
import org.json.JSONObject

/**
 * Папка заметок.
 */
data class Folder(
    val name: String,
    val color: FolderColor,
    val autoSort: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    /** Стабильный id папки. */
    val uuid: String = UUID.randomUUID().toString(),
    /** Версия папки; может отсутствовать. */
    val revision: Long? = null,
    /** Флаг локальных изменений. */
    val dirty: Boolean = true,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("name", name)
        put("color", color.name)
        put("autoSort", autoSort)
        put("createdAt", createdAt)
        put("uuid", uuid)
        // The key is left out when revision is null. fromJson reads a missing key or JSON null
        // back as null.
        revision?.let { put("revision", it) }
        put("dirty", dirty)
    }

    companion object {
        fun fromJson(o: JSONObject): Folder? {
            val name = o.optString("name").trim()
            // A blank or whitespace-only name returns null. Kept names are stored trimmed.
            if (name.isEmpty()) return null
            // valueOf throws on an unknown or empty name, so "RED" becomes YELLOW.
            val color = runCatching { FolderColor.valueOf(o.optString("color")) }
                .getOrDefault(FolderColor.YELLOW)
            return Folder(
                name = name,
                color = color,
                autoSort = o.optBoolean("autoSort", true),
                createdAt = o.optLong("createdAt", 0L),
                uuid = o.optString("uuid").ifEmpty { UUID.randomUUID().toString() },
                revision = if (o.has("revision") && !o.isNull("revision")) o.optLong("revision") else null,
                dirty = o.optBoolean("dirty", true),
            )
        }
    }
}
