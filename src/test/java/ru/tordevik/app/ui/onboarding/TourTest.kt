/*
 * Runs the onboarding tour end to end through MainActivity, launched with the package's launcher
 * intent. setUp starts BackendStandIn through startForApp, accepts the legal documents and empties
 * NotesStore, and tearDown closes the server. The tests find widgets by their Russian texts,
 * waiting up to 10 seconds before each tap. They check the outcome through Prefs.hasOnboarded and
 * what is left on screen. Before a relaunch they write the tour's own SharedPreferences file,
 * named tour, either to jump to a step or to clear it.
 */
package ru.tordevik.app.ui.onboarding

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.tordevik.app.MainActivity
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import stand_in.backend.BackendStandIn

/** The tour and the coaches as the host runs them: the app launched past consent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class TourTest {
    /**
     * An empty rule sets no content itself; the content comes from whichever activity
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        // startForApp serves on a free loopback port and sets the tordevik.api.url system
        // property, which close clears again.
        backend = BackendStandIn.startForApp()
        LegalConsent.accept(app)
        NotesStore.init(app)
        NotesStore.wipe(app)
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Lets a test add extras to the launcher intent. The !! fails the test at once if the package
     * has no launcher activity.
     */
    private fun launch(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras))

    private fun shown(text: String) =
        compose.onAllNodesWithText(text, substring = true, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }

    private fun tap(text: String) {
        waitFor(text)
        compose.onNodeWithText(text).performClick()
    }

    /**
     * A getter, so each use queries the current semantics tree by content description.
     */
    private val plus get() = compose.onNodeWithContentDescription("Новая заметка")
    private val demoCoach = "напиши как есть"

    @Test
    fun buttonsLeadFromHookToDone() {
        // Notifications off, so the notification step is not skipped as done.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val first = launch()
        tap("Попробовать")
        waitFor(demoCoach)
        plus.performClick()                 // "+" during DEMO opens the demo editor
        waitFor("Сохранить")
        first.close()
        // The demo note's text body cannot be drawn on the board while NoteFormat's marker patterns
        // are emptied (hidden strings), so DEMO → PARSED runs in TourLayerTest; here the tour goes
        // on from CAPTURE as after a relaunch.
        app.getSharedPreferences("tour", 0).edit().putString("step", TourStep.CAPTURE.name).commit()
        // The step was written with commit, which writes synchronously, so this launch starts the
        // tour at CAPTURE.
        launch()
        waitFor("Записывай, не открывая")
        tap("Дальше")
        // Notifications are declined with Не сейчас, and Всё равно без них confirms going on
        // without them.
        tap("Не сейчас")
        tap("Всё равно без них")
        waitFor("Сохрани свои дела")
        tap("Позже")
        waitFor("Теперь своё")
        tap("Позже")
        waitFor("Как потом найти записанное?")
        tap("Начать")

        // Lets the state changes from the last tap settle before Prefs is read.
        compose.waitForIdle()
        assertTrue(Prefs.hasOnboarded(app))
        assertFalse(shown("Начать"))
        // The new-note button must still exist once the tour's layer is gone.
        plus.assertExists()
    }

    @Test
    fun skipEndsTheTourFromHookAndFromAStep() {
        val hook = launch()
        // Skipping from the hook, before any step has started.
        tap("Пропустить")
        compose.waitForIdle()
        assertTrue(Prefs.hasOnboarded(app))
        assertFalse(shown("Попробовать"))
        hook.close()

        // Both the onboarded flag and the tour file are reset, so the next launch shows the hook
        // again.
        Prefs.setOnboarded(app, false)
        app.getSharedPreferences("tour", 0).edit().clear().commit()
        launch()
        tap("Попробовать")
        // The skip inside a step has its own label, distinct from the hook's Пропустить.
        tap("Пропустить обучение")
        compose.waitForIdle()
        assertTrue(Prefs.hasOnboarded(app))
        assertFalse(shown(demoCoach))
        plus.assertExists()
    }

    @Test
    fun coachUnderstoodHidesItForGood() {
        // Onboarding is marked done before launch, so the tour is not shown and only the Tasks
        // coach is checked.
        Prefs.setOnboarded(app)
        val coach = "Здесь все дела из заметок"
        // EXTRA_OPEN_TASKS makes the activity open on the Tasks tab, where this coach appears.
        val first = launch { putExtra(MainActivity.EXTRA_OPEN_TASKS, true) }
        waitFor(coach)
        tap("Понятно")
        compose.waitForIdle()
        assertFalse(shown(coach))
        first.close()

        launch { putExtra(MainActivity.EXTRA_OPEN_TASKS, true) }
        // The new-task button proves the Tasks tab opened, so the missing coach means it stayed
        // dismissed across launches.
        compose.onNodeWithContentDescription("Новая задача").assertExists()
        assertFalse(shown(coach))
    }
}
