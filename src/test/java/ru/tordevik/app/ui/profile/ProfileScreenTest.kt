/*
 * Tests ProfileScreen, composed together with SignInScreen, on stores reset by
 * AlertsFixtures.freshStores before every test. The tests cover the dark-theme switch, export of
 * notes through a share chooser, sign-in through the VK ID button, and sign-out that first sends
 * unsent notes. The two account tests start the local server with startForApp inside use. They
 * poll in real time, because account work runs on its own thread and waitForIdle alone does not
 * wait for it.
 */
package ru.tordevik.app.ui.profile

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.vk.id.VKID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.tordevik.app.api.Account
import ru.tordevik.app.api.AuthStore
import ru.tordevik.app.api.Backend
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.AlertsFixtures
import ru.tordevik.app.ui.SignInScreen
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.initLoginSdks
import ru.tordevik.app.ui.screenRules
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ProfileScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Before fun fresh() {
        AlertsFixtures.freshStores()
        // Runs after the stores are reset, so every test starts from the account state of empty
        // stores.
        Account.refresh(app)
    }

    /**
     * SignInScreen sits beside ProfileScreen in one content, so the sign-in test can reach its VK
     * ID button after tapping Войти.
     */
    private fun showProfile() = compose.setContent {
        TestHost {
            ProfileScreen(
                NotesStore.notes.toList(),
                CaptureControls(null, false, false, {}, {}, {}, {}),
                {}, {}, {}, {}, {},
            )
            SignInScreen()
        }
    }

    /**
     * Scrolls first, since the target may lie below the visible part of the 900dp-tall screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Account work runs on its own thread: wait in real time, letting the main looper run. */
    private fun waitFor(condition: () -> Boolean) {
        // Each pass sleeps 50 ms and then lets Compose go idle. If the condition is still false
        // after 15 seconds, the assertion fails with timed out instead of looping on.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(50)
            compose.waitForIdle()
        }
    }

    @Test
    fun darkThemeSwitchPersists() {
        showProfile()
        click("Тёмная тема")
        // onNode expects exactly one toggleable node on screen and fails if there are more.
        compose.onNode(isToggleable()).assertIsOn()
        AlertsFixtures.freshStores()
        assertTrue("read back after a restart", Settings.darkTheme)
    }

    @Test
    fun exportSharesAllNotesAsMarkdownText() {
        // Bodies are links: with NoteFormat's hidden marker patterns as they stand, other text does not parse.
        NotesStore.create("Рецепт борща", "https://example.org/borsch")
        NotesStore.create("План на неделю", "https://example.org/week")
        showProfile()
        click("Экспорт заметок")
        // Robolectric records the started chooser instead of showing it, and nextStartedActivity
        // takes it off that queue.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The text rides as EXTRA_TEXT of the Intent wrapped in the chooser's EXTRA_INTENT. This
        // typed getParcelableExtra overload exists from API 33 on.
        val text = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each note must appear as a Markdown heading with its title, followed by its body.
        listOf("# Рецепт борща", "https://example.org/borsch", "# План на неделю", "https://example.org/week")
            .forEach { assertTrue(it, it in text) }
        // The note created second must come first in the exported text.
        assertTrue("newest first", text.indexOf("План на неделю") < text.indexOf("Рецепт борща"))
    }

    @Test
    fun signingInThroughSignInScreenShowsTheAccount(): Unit = BackendStandIn.startForApp().use {
        LegalConsent.accept(app)
        initLoginSdks(app)
        showProfile()
        compose.onNodeWithText("Вход не выполнен").assertExists()
        click("Войти")
        compose.onNodeWithText("Войти с VK ID").performClick()
        // Waits for both signed-in and not busy, since either one alone can hold while account
        // work is still running.
        waitFor { !Account.state.anonymous && !Account.busy }
        assertFalse(Account.signInVisible)
        compose.onNodeWithText(VKID.ACCOUNT).assertExists()
        compose.onNodeWithText("Вход: VK ID").assertExists()
    }

    @Test
    fun signOutSendsUnsentNotesThenClearsThePhone(): Unit = BackendStandIn.startForApp().use { backend ->
        LegalConsent.accept(app)
        // Signs in directly through Account with the provider token vk:ivan. Any error reaches the
        // callback, which fails the test.
        Account.signIn(app, AuthStore.Provider.VK, "vk:ivan") { throw AssertionError(it) }
        // Sign-in ends with a sync; the draft comes after it, so only sign-out can send it.
        waitFor { !Account.state.anonymous && !Account.busy && Backend.state != Backend.State.Syncing }
        // Read once signed in, so it is the id under which the server holds the notes checked at
        // the end.
        val user = AuthStore.userId(app)!!
        NotesStore.create("Черновик", "")
        showProfile()
        click("Выйти из аккаунта")
        // The dialog must count one unsent note, the draft created after the sign-in sync.
        compose.onNode(hasText("Ещё не отправлено: 1", substring = true)).assertExists()
        compose.onNode(hasText("Выйти") and hasAnyAncestor(isDialog())).performClick()
        waitFor { Account.state.anonymous && !Account.busy }
        // backend.notes lists the server's live notes of that user, so the draft must have arrived
        // before the phone was cleared.
        assertEquals(listOf("Черновик"), backend.notes(user).map { it.optString("title") })
        assertTrue(NotesStore.notes.isEmpty())
        compose.onNodeWithText("Вход не выполнен").assertExists()
    }
}
