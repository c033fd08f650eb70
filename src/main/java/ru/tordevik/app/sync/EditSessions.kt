package ru.tordevik.app.sync

/**
 * Сессии редактирования: какие заметки сейчас открыты в редакторе — и какие
 * уже закрыты, но ещё не подтверждены через [closedSent].
 * Состояние живёт всё время процесса.
 */
object EditSessions {
    private val editing = mutableSetOf<String>()
    private val closed = mutableSetOf<String>()

    /**
     * Заметка изменена: она снова считается открытой и убирается из [closed].
     * Идемпотентно (set-семантика).
     */
    @Synchronized
    fun edited(uuid: String) {
        // Keeps the two sets disjoint: a note edited again after closing is no longer awaiting
        // confirmation.
        editing.add(uuid)
        closed.remove(uuid)
    }

    /**
     * Заметку закрыли в редакторе: снимаем с [editing], в [closed] она остаётся
     * до [closedSent]. true — если реально закрывалась.
     */
    fun close(uuid: String): Boolean {
        // Remove and add run under one lock, so edited() cannot interleave; only a note that was
        // actually open enters closed, and an unknown uuid returns false.
        return synchronized(this) { editing.remove(uuid).also { if (it) closed.add(uuid) } }
    }

    /** Сейчас открыта в редакторе. */
    @Synchronized fun isEditing(uuid: String): Boolean = uuid in editing

    /** Закрытые, но ещё не подтверждённые. */
    @Synchronized fun closedSnapshot(): Set<String> = closed.toSet()

    /** Эти сеансы подтверждены — больше не ждём. [closed] из них удаляется. */
    @Synchronized fun closedSent(uuids: Collection<String>) {
        closed.removeAll(uuids.toSet())
    }

    /** Всё забыто. */
    @Synchronized fun clear() {
        editing.clear()
        closed.clear()
    }
}
