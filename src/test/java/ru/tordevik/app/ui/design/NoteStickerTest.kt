/*
 * Exercises the note sticker card under Robolectric on a 400dp by 2000dp screen. A pure check
 * covers how stickerKind picks a card kind from a note's fields and its two boolean flags. A
 * render test lays out five sample notes in light and then dark theme. A third test runs a tap and
 * a long press through the card's callbacks. Callbacks log strings into the shared calls list, and
 * each test compares that sequence at the end.
 */
package ru.tordevik.app.ui.design

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import ru.tordevik.app.data.Note
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.NoteItem
import ru.tordevik.app.ui.screenRules
import ru.tordevik.app.ui.theme.TordevikTheme

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NoteStickerTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    /**
     * Callback log in firing order; JUnit creates a fresh instance per test, so each test starts
     * with an empty list.
     */
    private val calls = mutableListOf<String>()

    /**
     * Epoch millis for a wall-clock time `days` days from today in the system zone. For example,
     * at(1, "18:00") is tomorrow at 18:00 local, which the task card below shows as «Завтра,
     * 18:00».
     */
    private fun at(days: Long, time: String): Long =
        LocalDate.now().plusDays(days).atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // Bodies are link lines: the note format's emptied patterns leave every other line unreadable to the parser.
    // aiStatus "done" keeps the processing mark (an endless animation) off the cards.
    private fun note(id: Long, title: String, body: String = "https://example.org/$id") =
        Note(id, title, body, System.currentTimeMillis(), aiStatus = "done")

    /**
     * One sample per card kind the render test looks for: a plain link note, a task due tomorrow,
     * a 90-minute event three days out, a note with only a due time, and a photo note whose image
     * is an empty temp file.
     */
    private val stickers = listOf(
        note(1, "Идея", "https://example.org/idea"),
        note(2, "Купить билеты").copy(category = NoteCategory.TASK, dueAt = at(1, "18:00")),
        note(3, "Концерт").copy(category = NoteCategory.EVENT, dueAt = at(3, "10:00"), eventEndAt = at(3, "11:30")),
        note(4, "Позвонить маме").copy(dueAt = at(1, "09:30")),
        note(5, "Фото доски").copy(imagePath = File.createTempFile("photo", ".jpg").absolutePath),
    )

    @Test
    fun kindFollowsItemsThenCategoryThenPhotoChecklistAndReminder() {
        // Every case starts from the same note; only the copied fields and the two flags change,
        // so each assertion isolates one step of the precedence.
        val plain = note(1, "a")
        val two = listOf(NoteItem(text = "x"), NoteItem(text = "y"))
        // Two items outrank the EVENT category even with both flags true.
        assertEquals(StickerKind.ITEMS, stickerKind(plain.copy(category = NoteCategory.EVENT, items = two), true, true))
        assertEquals(StickerKind.EVENT, stickerKind(plain.copy(category = NoteCategory.EVENT), true, true))
        assertEquals(StickerKind.TASK, stickerKind(plain.copy(category = NoteCategory.TASK), true, true))
        // With no category, a due time plus a true first flag gives PHOTO. The second flag alone
        // gives CHECKLIST, and neither flag gives REMINDER.
        assertEquals(StickerKind.PHOTO, stickerKind(plain.copy(dueAt = 1), true, true))
        assertEquals(StickerKind.CHECKLIST, stickerKind(plain.copy(dueAt = 1), false, true))
        assertEquals(StickerKind.REMINDER, stickerKind(plain.copy(dueAt = 1), false, false))
        // REMIND_NONE turns a note with a due time back into a plain NOTE.
        assertEquals(StickerKind.NOTE, stickerKind(plain.copy(dueAt = 1, remindBeforeMin = Note.REMIND_NONE), false, false))
    }

    @Test
    fun eachKindShowsItsBodyInLightAndDarkTheme() {
        // Snapshot state, so flipping it recomposes the same content in the other theme; a compose
        // rule takes only one setContent per test.
        var dark by mutableStateOf(false)
        compose.setContent {
            TordevikTheme(dark) {
                Column(Modifier.width(200.dp)) {
                    // The third lambda is the tick callback and logs the note id; the s<id> tag
                    // lets titleDrop measure from each card's top edge.
                    stickers.forEach { n ->
                        NoteSticker(n, {}, { calls += "done ${n.id}" }, {}, {}, {}, {}, Modifier.testTag("s${n.id}"))
                    }
                }
            }
        }
        for (theme in listOf(false, true)) {
            dark = theme
            // Lets the theme switch finish recomposing before any node is queried.
            compose.waitForIdle()
            fun shown(text: String, substring: Boolean = false) =
                compose.onNodeWithText(text, substring = substring, useUnmergedTree = true).assertExists()
            shown("https://example.org/idea")
            // The task due at(1, "18:00") shows a relative day with its time.
            shown("Завтра, 18:00")
            // The event shows its start–end range, built from dueAt and eventEndAt.
            shown("10:00–11:30")
            // Substring match, since this text sits inside a longer label.
            shown("через 3 дня", substring = true)
            shown("Напоминание"); shown("9:30"); shown("завтра")
            // A photo card draws its 110dp frame above the title; a text card starts with it.
            fun titleDrop(title: String, id: Long) =
                compose.onNodeWithText(title, useUnmergedTree = true).getBoundsInRoot().top -
                    compose.onNodeWithTag("s$id").getBoundsInRoot().top
            // Photo card: the title starts at least 110dp below the card's top.
            assertTrue(titleDrop("Фото доски", 5) >= 110.dp)
            assertTrue(titleDrop("Идея", 1) < 30.dp)
        }
        // Only the task has a tick circle, and it reaches onToggleDone.
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        // onNode fails unless exactly one checkbox matches, and the log must then hold only note
        // 2's entry, once, after both theme passes.
        assertEquals(listOf("done 2"), calls)
    }

    @Test
    fun tapOpensAndLongPressMenuReachesItsCallbacks() {
        // Pinned, so the menu's pin item reads «Открепить».
        val n = note(1, "Идея").copy(pinned = true)
        compose.setContent {
            TordevikTheme {
                // Lambda order: open, tick, an unused slot, move, pin, delete; only the four under
                // test log anything.
                NoteSticker(n, { calls += "open" }, {}, {}, { calls += "move" }, { calls += "pin" }, { calls += "delete" })
            }
        }
        val card = compose.onNodeWithText("Идея")
        card.performClick()
        // Each round needs a fresh long press, because picking an item closes the menu.
        for ((item, call) in listOf("Открепить" to "pin", "Переместить…" to "move", "Удалить" to "delete")) {
            card.performTouchInput { longClick() }
            compose.onNodeWithText(item).performClick()
            compose.waitForIdle()
            // Each item closes the menu before its callback runs.
            compose.onNodeWithText(item).assertDoesNotExist()
            assertEquals(call, calls.last())
        }
        // One open from the plain tap, then each menu callback exactly once in the order tried.
        assertEquals(listOf("open", "pin", "move", "delete"), calls)
    }
}
