/*
 * Launches AlarmActivity for task item "t" of note 7, due an hour ahead, with the intent extras
 * the activity reads. It then checks the two buttons against NotesStore and the alarm manager.
 * «Сделано» marks the item done. «Через 10 мин» arms one ReminderReceiver alarm at least ten
 * minutes out and leaves the stored due time and the done flag unchanged.
 */
package ru.tordevik.app.reminder

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.reminder.AlertsFixtures.alarmsFor
import ru.tordevik.app.reminder.AlertsFixtures.app
import ru.tordevik.app.reminder.AlertsFixtures.item
import ru.tordevik.app.reminder.AlertsFixtures.note

@RunWith(RobolectricTestRunner::class)
class AlarmActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val due = System.currentTimeMillis() + 3_600_000L

    @Before
    fun setUp() {
        // The stores are restarted for each test, and note 7 is added fresh, so the launched
        // activity finds its item.
        AlertsFixtures.freshStores()
        note(7, item("t", "Сдать отчёт", due))
    }

    private fun launch(): ActivityScenario<AlarmActivity> = ActivityScenario.launch(
        Intent(app, AlarmActivity::class.java).putExtra("id", 7L).putExtra("item", "t")
            .putExtra("title", "Сдать отчёт").putExtra("category", "TASK").putExtra("alarm", true)
            .putExtra("dueAt", due),
    )

    @Test
    fun doneButtonMarksTheTaskDone() {
        launch()
        compose.onNodeWithText("Сдать отчёт").assertExists()
        compose.onNodeWithText("Сделано").performClick()
        compose.waitForIdle()
        assertTrue(NotesStore.get(7)!!.items.single().done)
    }

    @Test
    fun snoozeButtonRingsAgainInTenMinutes() {
        launch()
        // The time is taken before the click, so the 600 000 ms (ten-minute) bound holds whatever
        // delay the click adds.
        val before = System.currentTimeMillis()
        compose.onNodeWithText("Через 10 мин").performClick()
        compose.waitForIdle()
        val again = alarmsFor(ReminderReceiver::class.java).single()
        assertTrue(again.triggerAtTime >= before + 600_000L)
        // Snoozing only re-arms the alarm, and the item keeps its original dueAt.
        assertEquals(due, NotesStore.get(7)!!.items.single().dueAt)
        assertFalse(NotesStore.get(7)!!.items.single().done)
    }
}
