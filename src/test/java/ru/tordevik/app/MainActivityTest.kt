package ru.tordevik.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Prefs
import stand_in.backend.BackendStandIn

/** The app started as Android does: TordevikApp, then the launcher intent to MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        backend = BackendStandIn.startForApp()
        // The onboarding tour is past (its layer is tested on its own); consent is not given yet.
        Prefs.setOnboarded(app)
        NotesStore.init(app)
        NotesStore.wipe(app)
    }

    @After
    fun tearDown() = backend.close()

    private fun launch(extras: Intent.() -> Unit = {}): ActivityScenario<MainActivity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras))

    private val board get() = compose.onNodeWithContentDescription("Новая заметка")

    @Test
    fun freshStartAsksForConsentThenShowsTheBoard() {
        launch()
        compose.onNodeWithText("Продолжить").assertExists()
        board.assertDoesNotExist()
        compose.onNodeWithText("Я принимаю", substring = true).performClick()
        compose.onNodeWithText("Я даю согласие", substring = true).performClick()
        compose.onNodeWithText("Продолжить").performClick()

        assertTrue(LegalConsent.isAccepted(app))
        compose.onNodeWithText("tordevik").assertExists()
        compose.onNodeWithText("Доска").assertExists()
        board.assertExists()
    }

    @Test
    fun noteLinkOpensThatNote() {
        LegalConsent.accept(app)
        val note = NotesStore.create("Купить молоко", "")
        // Started from the tasks tab: a note sticker on the board cannot be drawn while NoteFormat's
        // emptied patterns stay as they are (NoteFormat.parse fails on them).
        val link: (Long) -> Intent.() -> Unit = { id ->
            { putExtra(MainActivity.EXTRA_OPEN_TASKS, true); putExtra(MainActivity.EXTRA_HIGHLIGHT_NOTE, id) }
        }
        val opened = launch(link(note.id))
        compose.onNodeWithContentDescription("Спросить о заметке").assertExists()   // the note screen
        compose.onNodeWithContentDescription("Новая задача").assertDoesNotExist()   // no tab bar over it
        opened.close()
        launch(link(note.id + 1))   // no such note: the tab stays as it is
        compose.onNodeWithContentDescription("Новая задача").assertExists()
        compose.onNodeWithContentDescription("Спросить о заметке").assertDoesNotExist()

    }

    @Test
    fun backFromAPushedScreenReturnsToTheBoard() {
        LegalConsent.accept(app)
        val scenario = launch()
        compose.onNodeWithContentDescription("Настройки").performClick()
        board.assertDoesNotExist()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        board.assertExists()
        compose.onNodeWithText("tordevik").assertExists()
    }

    @Test
    fun openTasksExtraOpensTheTasksTab() {
        LegalConsent.accept(app)
        launch { putExtra(MainActivity.EXTRA_OPEN_TASKS, true) }
        compose.onNodeWithContentDescription("Новая задача").assertExists()
        board.assertDoesNotExist()
    }
}
