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
    fun noteLinkOpensThatNoteAndBackReturnsToTheBoard() {
        LegalConsent.accept(app)
        // A link to a note that is not there leaves the board as it is.
        launch { putExtra(MainActivity.EXTRA_HIGHLIGHT_NOTE, 4242L) }.also { board.assertExists() }.close()

        // The body is a link line (to the stand-in): NoteFormat's emptied patterns leave other text unparsable.
        // Marked processed, so the sticker has no endless "processing" pulse.
        val note = NotesStore.create("Купить молоко", backend.url + "/milk")
        NotesStore.update(note.id) { it.copy(aiStatus = "done") }
        val scenario = launch { putExtra(MainActivity.EXTRA_HIGHLIGHT_NOTE, note.id) }
        compose.onNodeWithContentDescription("Спросить о заметке").assertExists()   // the note screen
        board.assertDoesNotExist()   // the tab bar is shown only at a tab root

        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithContentDescription("Спросить о заметке").assertDoesNotExist()
        board.assertExists()
    }

    @Test
    fun openTasksExtraOpensTheTasksTab() {
        LegalConsent.accept(app)
        launch { putExtra(MainActivity.EXTRA_OPEN_TASKS, true) }
        compose.onNodeWithContentDescription("Новая задача").assertExists()
        board.assertDoesNotExist()
    }
}
