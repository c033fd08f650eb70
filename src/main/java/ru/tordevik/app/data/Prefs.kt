/*
 * Keeps device-local settings in one private SharedPreferences file behind paired getter and
 * setter functions, and each getter returns a fixed default while its key is absent. Every call
 * goes through sp, so any Context passed in reaches the same file. Setters use apply, which
 * updates the in-memory values at once and writes to disk in the background. The gesture corner
 * and zone are kept as strings and parsed back with fallbacks. gestureMode returns a constant and
 * does not read the file.
 */
package ru.tordevik.app.data

import android.content.Context
import android.graphics.RectF
import java.util.UUID
import ru.tordevik.app.gesture.GestureOverlayService

/** Локальные настройки устройства (SharedPreferences). */
object Prefs {
    /**
     * File name, separate from the "revisit" file used by RevisitStore.
     */
    private const val FILE = "settings"
    private const val KEY_QUICK_NOTIFICATION = "quick_notification"

    /**
     * Goes through applicationContext, so activity, service and application contexts all open the
     * same file.
     */
    private fun sp(context: Context) =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Кнопка быстрой заметки в шторке. По умолчанию включена. */
    fun quickNotification(context: Context): Boolean =
        sp(context).getBoolean(KEY_QUICK_NOTIFICATION, true)

    fun setQuickNotification(context: Context, enabled: Boolean) {
        sp(context).edit().putBoolean(KEY_QUICK_NOTIFICATION, enabled).apply()
    }

    /**
     * Стабильный анонимный идентификатор устройства. Генерируется один раз.
     */
    @Synchronized
    fun deviceId(context: Context): String {
        // Synchronized on the Prefs object, so two first calls cannot both find no id and store
        // different ones; apply makes the first id visible in memory before the lock is released.
        val p = sp(context)
        // Returns the stored id as soon as one exists, so the value stays the same across calls.
        p.getString(KEY_DEVICE_ID, null)?.let { return it }
        // Random UUID in its standard 36-character text form.
        val id = UUID.randomUUID().toString()
        p.edit().putString(KEY_DEVICE_ID, id).apply()
        return id
    }

    /** Экран настройки не показываем. */
    fun setupHidden(context: Context): Boolean = sp(context).getBoolean(KEY_SETUP_HIDDEN, false)
    fun setSetupHidden(context: Context, hidden: Boolean) {
        sp(context).edit().putBoolean(KEY_SETUP_HIDDEN, hidden).apply()
    }

    /** Онбординг пройден. */
    fun hasOnboarded(context: Context): Boolean = sp(context).getBoolean(KEY_ONBOARDED, false)
    /**
     * Called with no argument, this marks onboarding as done.
     */
    fun setOnboarded(context: Context, done: Boolean = true) {
        sp(context).edit().putBoolean(KEY_ONBOARDED, done).apply()
    }

    /** Момент прохождения онбординга. */
    fun onboardedAt(context: Context): Long = sp(context).getLong(KEY_ONBOARDED_AT, 0L)
    /**
     * Until this is called, onboardedAt returns 0.
     */
    fun setOnboardedAt(context: Context, at: Long) {
        sp(context).edit().putLong(KEY_ONBOARDED_AT, at).apply()
    }

    /** Одноразовые подсказки по ключу. */
    fun hintShown(context: Context, key: String): Boolean =
        sp(context).getBoolean(KEY_HINT_PREFIX + key, false)
    /**
     * The stored key is the prefix plus the caller's key, e.g. "intro" becomes "hint_intro". This
     * only ever writes true.
     */
    fun setHintShown(context: Context, key: String) {
        sp(context).edit().putBoolean(KEY_HINT_PREFIX + key, true).apply()
    }

    /**
     * Разрешение на микрофон уже запрашивали.
     */
    fun micRequested(context: Context): Boolean =
        sp(context).getBoolean(KEY_MIC_REQUESTED, false)

    /**
     * Only ever writes true, so the flag stays set once recorded.
     */
    fun setMicRequested(context: Context) {
        sp(context).edit().putBoolean(KEY_MIC_REQUESTED, true).apply()
    }

    /** Плитка уже добавлена в шторку. */
    fun tileAdded(context: Context): Boolean = sp(context).getBoolean(KEY_TILE_ADDED, false)
    fun setTileAdded(context: Context, added: Boolean) {
        sp(context).edit().putBoolean(KEY_TILE_ADDED, added).apply()
    }

    /**
     * Gestures are off until enabled here.
     */
    fun gestureEnabled(context: Context): Boolean = sp(context).getBoolean(KEY_GESTURE_ENABLED, false)
    fun setGestureEnabled(context: Context, enabled: Boolean) {
        sp(context).edit().putBoolean(KEY_GESTURE_ENABLED, enabled).apply()
    }

    /**
     * Returns CORNER on every call and ignores the value written by setGestureMode.
     */
    fun gestureMode(context: Context): GestureOverlayService.Mode = GestureOverlayService.Mode.CORNER

    /**
     * Stores the enum constant's name.
     */
    fun setGestureMode(context: Context, mode: GestureOverlayService.Mode) {
        sp(context).edit().putString(KEY_GESTURE_MODE, mode.name).apply()
    }

    /** true — голосовая заметка показывается дайджестом. */
    fun voiceDigestView(context: Context): Boolean = sp(context).getBoolean(KEY_VOICE_DIGEST_VIEW, true)
    /**
     * Digest view is the default when nothing is stored.
     */
    fun setVoiceDigestView(context: Context, digest: Boolean) {
        sp(context).edit().putBoolean(KEY_VOICE_DIGEST_VIEW, digest).apply()
    }

    /** Показывать зону жеста. */
    fun gestureShowZone(context: Context): Boolean = sp(context).getBoolean(KEY_GESTURE_SHOW_ZONE, false)
    /**
     * The zone is hidden by default.
     */
    fun setGestureShowZone(context: Context, show: Boolean) {
        sp(context).edit().putBoolean(KEY_GESTURE_SHOW_ZONE, show).apply()
    }

    /**
     * Each letter toggle uses the KEY_LETTER prefix plus the letter, e.g. "gesture_letter_z". All
     * three default to on.
     */
    fun gestureZ(context: Context): Boolean = sp(context).getBoolean(KEY_LETTER + "z", true)
    fun setGestureZ(context: Context, on: Boolean) = sp(context).edit().putBoolean(KEY_LETTER + "z", on).apply()
    fun gestureV(context: Context): Boolean = sp(context).getBoolean(KEY_LETTER + "v", true)
    fun setGestureV(context: Context, on: Boolean) = sp(context).edit().putBoolean(KEY_LETTER + "v", on).apply()
    fun gestureP(context: Context): Boolean = sp(context).getBoolean(KEY_LETTER + "p", true)
    fun setGestureP(context: Context, on: Boolean) = sp(context).edit().putBoolean(KEY_LETTER + "p", on).apply()

    /** Помощь с фоновой работой уже показана. */
    fun backgroundHelped(context: Context): Boolean = sp(context).getBoolean(KEY_BG_HELPED, false)
    /**
     * Stores whatever value is passed, so the flag can also be cleared.
     */
    fun setBackgroundHelped(context: Context, on: Boolean) {
        sp(context).edit().putBoolean(KEY_BG_HELPED, on).apply()
    }

    /**
     * A missing key makes the !! throw, and an unknown name makes valueOf throw. runCatching turns
     * both cases into LEFT_TOP.
     */
    fun gestureCorner(context: Context): GestureOverlayService.Corner =
        runCatching {
            GestureOverlayService.Corner.valueOf(sp(context).getString(KEY_GESTURE_CORNER, null)!!)
        }.getOrDefault(GestureOverlayService.Corner.LEFT_TOP)

    /**
     * Stores the name that valueOf in gestureCorner reads back.
     */
    fun setGestureCorner(context: Context, corner: GestureOverlayService.Corner) {
        sp(context).edit().putString(KEY_GESTURE_CORNER, corner.name).apply()
    }

    /**
     * Parses "left,top,right,bottom", e.g. "10.0,20.0,110.0,220.0" gives RectF(10, 20, 110, 220).
     * Parts that are not numbers are dropped, and any count other than four gives null.
     */
    fun gestureZone(context: Context): RectF? {
        val raw = sp(context).getString(KEY_GESTURE_ZONE, null) ?: return null
        val parts = raw.split(",").mapNotNull { it.toFloatOrNull() }
        return if (parts.size == 4) RectF(parts[0], parts[1], parts[2], parts[3]) else null
    }

    /**
     * A null zone removes the key, so gestureZone returns null afterwards.
     */
    fun setGestureZone(context: Context, zone: RectF?) {
        val e = sp(context).edit()
        if (zone == null) e.remove(KEY_GESTURE_ZONE)
        else e.putString(KEY_GESTURE_ZONE, listOf(zone.left, zone.top, zone.right, zone.bottom).joinToString(","))
        e.apply()
    }

    private const val KEY_TILE_ADDED = "tile_added"
    private const val KEY_GESTURE_ENABLED = "gesture_enabled"
    private const val KEY_GESTURE_MODE = "gesture_mode"
    private const val KEY_VOICE_DIGEST_VIEW = "voice_digest_view"
    private const val KEY_GESTURE_SHOW_ZONE = "gesture_show_zone"
    /**
     * Used as a prefix: the gesture letter is appended to it.
     */
    private const val KEY_LETTER = "gesture_letter_"
    private const val KEY_BG_HELPED = "background_helped"
    private const val KEY_GESTURE_CORNER = "gesture_corner"
    private const val KEY_GESTURE_ZONE = "gesture_zone"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_ONBOARDED = "has_onboarded"
    private const val KEY_ONBOARDED_AT = "onboarded_at"
    /**
     * Used as a prefix for the caller's hint key.
     */
    private const val KEY_HINT_PREFIX = "hint_"
    private const val KEY_SETUP_HIDDEN = "setup_hidden"
    private const val KEY_MIC_REQUESTED = "mic_requested"
}
