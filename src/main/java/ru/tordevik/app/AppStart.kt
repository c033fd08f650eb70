package ru.tordevik.app

/**
 * Время старта — фиксируется при инициализации объекта.
 */
object AppStart {
    /**
     * Set when AppStart is first accessed, not when the process launches.
     */
    val at: Long = System.currentTimeMillis()
}
