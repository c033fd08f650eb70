/*
 * Holds an id, an integer offset and a text string, compared by value as a data class.
 */
package ru.tordevik.app.ui.note

data class PendingBlock(val id: Long, val offset: Int, val text: String)
