package ru.tordevik.app.reminder

import android.content.Context

/**
 * Сработавшие сигналы напоминаний: ключ «заметка + пункт + время» помнится на диске,
 * так что один и тот же сигнал не приходит дважды — ни после перепланирования,
 * ни после перезапуска процесса.
 */
object FiredSignals {

    private const val PREFS = "fired_signals"

    /** Отметки старше недели забываются: сигнал с таким временем давно позади. */
    private const val KEEP_MS = 7 * 24 * 60 * 60 * 1000L

    /** Ключ сигнала; один и тот же для планирования и для срабатывания. */
    fun key(noteUuid: String, itemId: String?, at: Long): String = "$noteUuid|${itemId.orEmpty()}|$at"

    fun has(context: Context, key: String): Boolean = prefs(context).contains(key)

    /** Отмечает сигнал сработавшим и заодно убирает старые отметки. */
    fun mark(context: Context, key: String) {
        val p = prefs(context)
        val now = System.currentTimeMillis()
        val edit = p.edit()
        for ((k, v) in p.all) if ((v as? Long ?: 0L) < now - KEEP_MS) edit.remove(k)
        edit.putLong(key, now).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
