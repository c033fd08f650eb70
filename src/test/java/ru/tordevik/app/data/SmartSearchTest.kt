package ru.tordevik.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SmartSearchTest {
    // Bodies stay empty: with the hidden marker patterns of NoteFormat as they stand, a body does not parse.
    private fun note(id: Long, title: String) = Note(id, title, "", id)

    @Test fun notesAreRankedByWordsSharingTheQueryStems() {
        val recipe = note(1, "Пирог с яблоками: яблоки порезать")
        val shopping = note(2, "Купить яблоко")
        val calls = note(3, "Позвонить маме")
        assertEquals(listOf(recipe, shopping), SmartSearch.contextual("яблоки", listOf(calls, shopping, recipe)))
        assertTrue(SmartSearch.contextual("с да", listOf(recipe)).isEmpty())
    }

    @Test fun matchRangesMarkWordsOfTheSameStem() {
        val text = "Яблоки и яблоня, но не ябеда"
        assertEquals(listOf("Яблоки", "яблоня"), SmartSearch.matchRanges(text, "яблоко").map { text.substring(it) })
    }
}
