package ru.tordevik.app.ui.note

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.tordevik.app.data.LineMeta
import ru.tordevik.app.data.LineType
import ru.tordevik.app.data.LineType.BULLET
import ru.tordevik.app.data.LineType.CHECK
import ru.tordevik.app.data.LineType.LINK
import ru.tordevik.app.data.LineType.QUOTE
import ru.tordevik.app.data.LineType.TEXT
import ru.tordevik.app.data.RichText

/** Editor rules as the text field drives them: line types, smart Enter/Backspace, link lines. */
class RichEditorStateTest {
    private fun state(text: String, vararg lines: LineMeta) = RichEditorState(RichText(text, lines.toList(), emptyList()))

    /** A field update: new text with the caret (or selection) where the field puts it. */
    private fun RichEditorState.edit(text: String, start: Int, end: Int = start) =
        onValueChange(TextFieldValue(text, TextRange(start, end)))

    private val RichEditorState.types get() = model.lines.map { it.type }

    @Test
    fun lineTypeToggles() {
        val s = state("a\nb\n\uFFFC", LineMeta(), LineMeta(QUOTE), LineMeta(LINK, url = "https://a.example"))
        s.edit(s.value.text, 0, 5)
        s.applyType(QUOTE)
        // Mixed lines all take the type; the link line keeps its own.
        assertEquals(listOf(QUOTE, QUOTE, LINK), s.types)
        s.applyType(QUOTE)
        // The same type again on uniform lines clears it.
        assertEquals(listOf(TEXT, TEXT, LINK), s.types)
        s.edit(s.value.text, 0)
        s.applyType(CHECK)
        assertEquals(CHECK, s.currentType)
        assertEquals(listOf(CHECK, TEXT, LINK), s.types)
    }

    @Test
    fun quickStylePrefixSetsTheTypeAndBackspaceRightAfterPutsItBack() {
        val s = state("Хлеб\n", LineMeta(), LineMeta())
        s.edit("Хлеб\n", 5)
        s.edit("Хлеб\n#", 6)
        s.edit("Хлеб\n# ", 7)
        assertEquals(listOf(TEXT, LineType.HEADING), s.types)
        assertEquals("Хлеб\n", s.value.text)
        s.edit("Хлеб", 4)
        assertEquals("Хлеб\n# ", s.value.text)
        assertEquals(listOf(TEXT, TEXT), s.types)
        assertEquals(TextRange(7), s.value.selection)
    }

    @Test
    fun enterAtListLines() {
        val s = state("Хлеб", LineMeta(CHECK, checked = true))
        s.edit("Хлеб", 4)
        s.edit("Хлеб\n", 5)
        // Enter continues the list; a new checkbox starts unchecked.
        assertEquals(listOf(LineMeta(CHECK, checked = true), LineMeta(CHECK)), s.model.lines)
        s.edit("Хлеб\n\n", 6)
        // Enter on an empty list line ends the list instead of adding a line.
        assertEquals("Хлеб\n", s.value.text)
        assertEquals(listOf(CHECK, TEXT), s.types)
        val b = state("Хлеб", LineMeta(BULLET))
        b.edit("Хлеб", 0)
        b.edit("\nХлеб", 1)
        // Enter at the start of a bullet opens an empty bullet above it.
        assertEquals(listOf(BULLET, BULLET), b.types)
    }

    @Test
    fun backspaceAtListLines() {
        val s = state("Хлеб\nМолоко", LineMeta(BULLET), LineMeta(BULLET))
        s.edit(s.value.text, 5)
        s.edit("ХлебМолоко", 4)
        // Backspace at the start of a list line drops its type and keeps the text apart.
        assertEquals("Хлеб\nМолоко", s.value.text)
        assertEquals(listOf(BULLET, TEXT), s.types)
        s.edit("ХлебМолоко", 4)
        // On a plain line the lines merge.
        assertEquals("ХлебМолоко", s.value.text)
        assertEquals(listOf(BULLET), s.types)
        val first = state("", LineMeta(QUOTE))
        assertTrue(first.backspaceAtFirstLine())
        assertEquals(listOf(TEXT), first.types)
    }

    @Test
    fun linkLines() {
        val url = "https://example.org/page"
        val typed = state(url, LineMeta())
        typed.edit(url, url.length)
        typed.edit("$url\n", url.length + 1)
        // Enter after a bare URL makes it a link line and reports the URL for its title.
        assertEquals("\uFFFC\n", typed.value.text)
        assertEquals(listOf(LineMeta(LINK, url = url), LineMeta()), typed.model.lines)
        assertEquals(listOf(url), typed.pendingLinks.toList())
        assertEquals(TextRange(2), typed.value.selection)
        typed.setLinkTitle(url, "Страница")
        assertEquals("Страница", typed.model.lines[0].title)
        // Backspace on the line under a link removes the link line.
        typed.edit("\uFFFC", 1)
        assertEquals("", typed.value.text)
        assertEquals(listOf(LineMeta()), typed.model.lines)

        val pasted = state("Смотри ", LineMeta())
        pasted.edit("Смотри ", 7)
        pasted.edit("Смотри $url", 7 + url.length)
        // A URL pasted inside text moves to its own link line below.
        assertEquals("Смотри \n\uFFFC", pasted.value.text)
        assertEquals(listOf(TEXT, LINK), pasted.types)
        assertEquals(url, pasted.model.lines[1].url)
    }
}
