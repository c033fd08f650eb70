/*
 * Runs the tour's demo step through TourLayer alone, with the test playing the host's part.
 * TasksScreen is composed only while place is TASKS, and it gets tour.demo as its only note. The
 * layer's navigation callback sets place, so the test sees the layer move to the Tasks tab and
 * back. The test taps through the hook, opens the demo editor directly, saves, and picks the alarm
 * option. It then checks that the demo note became a dated task, follows the layer into Дела, and
 * ends on the board at step CAPTURE.
 */
package ru.tordevik.app.ui.onboarding

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.Screen
import ru.tordevik.app.data.NoteCategory
import ru.tordevik.app.data.Settings
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.profile.CaptureControls
import ru.tordevik.app.ui.screenRules
import ru.tordevik.app.ui.tasks.TaskActions
import ru.tordevik.app.ui.tasks.TasksScreen
import ru.tordevik.app.ui.tasks.TasksState

/**
 * The demo step with the tour's layer over the Дела tab, as the host lays them (the board itself
 * cannot draw the demo note's text body while NoteFormat's marker patterns are emptied).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TourLayerTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Matches by substring in the unmerged tree, so text inside a merged button or a longer
     * sentence still counts. fetchSemanticsNodes gives an empty list rather than failing when
     * nothing matches.
     */
    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun tap(text: String) {
        // Waits up to 10 seconds, as the layer recomposes before a new bubble appears. The click
        // then uses the merged tree and fails if the text matches no node or several nodes.
        compose.waitUntil(10_000) { shown(text) }
        compose.onNodeWithText(text).performClick()
    }

    @Test
    fun demoNoteIsParsedAfterTheDemoStepAndShownInTasks() {
        val tour = Tour(app) { false }
        // Kept in snapshot state so that the layer's callback recomposes the content and adds or
        // removes TasksScreen.
        var place by mutableStateOf(TourPlace.BOARD)
        val controls = CaptureControls(null, false, false, {}, {}, {}, {})
        compose.setContent {
            TestHost {
                // As the host: Дела get the tour's demo note with the store's notes.
                if (place == TourPlace.TASKS) TasksScreen(listOfNotNull(tour.demo), remember { TasksState() }, TaskActions {}, {})
                // Any screen other than Screen.Tasks sends the layer back to the board.
                TourLayer(tour, place, controls, { place = if (it == Screen.Tasks) TourPlace.TASKS else TourPlace.BOARD }, {}, {})
            }
        }
        tap("Попробовать")
        // runOnIdle calls openDemoEditor on the UI thread once pending recompositions have
        // settled.
        compose.runOnIdle { tour.openDemoEditor() }     // the host's "+" during DEMO
        tap("Сохранить")
        assertEquals(DemoNote.ID, tour.demo!!.id)        // raw, being parsed
        tap("Будильником")                               // in the «Разобрано» bubble
        val demo = tour.demo!!
        assertEquals(TourStep.PARSED, tour.step)
        assertEquals(DemoNote.TITLE, demo.title)
        assertEquals(NoteCategory.TASK, demo.category)
        assertEquals(DemoNote.due(), demo.dueAt)
        // alarmChosen is nullable, hence the comparison with true. The same choice must also have
        // reached the global Settings.alarmEvents.
        assertTrue(tour.alarmChosen == true && Settings.alarmEvents)

        tap("Дальше")
        // The place switch happens through the callback, so the test waits for the Tasks bubble
        // before reading place.
        compose.waitUntil(10_000) { shown("Дело уже во вкладке") }
        assertEquals(TourPlace.TASKS, place)
        assertTrue(shown(DemoNote.TITLE))
        tap("Дальше")
        assertEquals(TourStep.CAPTURE, tour.step)
        assertEquals(TourPlace.BOARD, place)
    }
}
