package ru.tordevik.app.analytics

import java.io.File

/**
 * Файловая очередь событий — по одной сериализованной строке на событие.
 *
 * Каждое событие — отдельный append, без чтения-перезаписи всего файла.
 *
 * Лимит [maxLines]: при переполнении отбрасываем самые старые строки из
 * начала очереди.
 *
 * Все операции — под локом, чтобы параллельные вызовы не портили файл.
 */
class EventQueue(private val file: File, private val maxLines: Int) {

    private val lock = Any()

    fun append(line: String) = synchronized(lock) {
        // Creates missing parent directories so the first append can create the file.
        file.parentFile?.mkdirs()
        // Событие — одна строка: переносы внутри заменяются пробелом.
        file.appendText(line.replace('\n', ' ') + "\n")
    }

    /** Первые [limit] событий из начала очереди. */
    fun take(limit: Int): List<String> = synchronized(lock) { read().take(limit) }

    /**
     * Удаляет первые [count] событий и обрезает остаток до [maxLines];
     * пустая очередь удаляет файл.
     */
    fun drop(count: Int) = synchronized(lock) {
        val rest = read().drop(count)
        // Keeps only the newest maxLines: with 7 lines left and maxLines 5, the two oldest are
        // dropped.
        val remaining = if (rest.size > maxLines) rest.takeLast(maxLines) else rest
        // An empty queue deletes the file, so read() then returns an empty list.
        if (remaining.isEmpty()) file.delete()
        else file.writeText(remaining.joinToString("\n", postfix = "\n"))
    }

    fun size(): Int = synchronized(lock) { read().size }

    private fun read(): List<String> =
        if (file.exists()) file.readLines().filter { it.isNotBlank() } else emptyList()
}
