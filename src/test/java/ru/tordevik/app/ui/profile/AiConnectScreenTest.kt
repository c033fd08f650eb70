/*
 * Tests AiConnectScreen against BackendStandIn, which each test starts inside use. That closes the
 * server and clears its URL property even when an assertion fails. One test creates a key
 * connection by name, copies its token from the clipboard, grants it writing and revokes it. The
 * other asks the server for an approval code, looks it up on screen and approves it with writing.
 * Each test checks its result both on screen and through McpConnections.
 */
package ru.tordevik.app.ui.profile

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.api.McpConnections
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.screenRules
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class AiConnectScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs before every test, so the screen starts past legal consent.
     */
    @Before fun consent() = LegalConsent.accept(app)

    /**
     * substring defaults to false, so by default a node's text must match exactly. The search uses
     * the merged tree.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Text fields are picked by position among the nodes with a set-text action. The tests use
     * index 0 for the approval code and index 1 for a new connection's name.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    @Test
    fun connectionIsCreatedWithItsTokenShownOnceThenGetsWriteAndIsRevoked() = BackendStandIn.startForApp().use {
        compose.setContent { TestHost { AiConnectScreen {} } }
        waitFor("Пока никого")
        field(1).performTextInput("Мой Claude")
        compose.onNodeWithText("Создать доступ").performScrollTo().performClick()
        // The server's createToken makes the token as tdk_ followed by 24 random bytes in hex.
        // That is 48 digits, so 52 characters in all, well over the 20 checked below.
        waitFor("tdk_", substring = true)
        val made = McpConnections.list(app).single()
        // A created connection starts read-only, because createToken passes write as false to
        // newToken.
        assertEquals("Мой Claude" to false, made.name to made.canWrite)
        compose.onNodeWithText("Скопировать токен").performScrollTo().performClick()
        val token = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(token, token.startsWith("tdk_") && token.length > 20)
        compose.onNodeWithText("Готово").performScrollTo().performClick()
        // Once Готово is tapped, the token text must not be found anywhere on screen.
        compose.onNode(hasText(token)).assertDoesNotExist()

        compose.onNodeWithText("Может записывать").performScrollTo().performClick()
        // The write grant reaches the list after a round trip, so the test polls instead of
        // checking once.
        compose.waitUntil(10_000) { McpConnections.list(app).single().canWrite }

        compose.onNodeWithText("Отключить").performScrollTo().performClick()
        // Two nodes say Отключить after the first tap, so the confirming tap targets the one
        // inside the dialog.
        compose.onNode(hasText("Отключить") and hasAnyAncestor(isDialog())).performClick()
        waitFor("Пока никого")
        assertTrue(McpConnections.list(app).isEmpty())
    }

    @Test
    fun approvalCodeIsLookedUpAndApprovedWithWrite() = BackendStandIn.startForApp().use { backend ->
        val code = backend.approvalCode("Claude", "claude.ai")
        compose.setContent { TestHost { AiConnectScreen {} } }
        field(0).performTextInput(code)
        compose.onNodeWithText("Найти").performClick()
        waitFor("Claude просит доступ")
        compose.onNodeWithText("claude.ai").assertExists()
        compose.onNodeWithText("Разрешить запись").performClick()
        // Разрешить запись is tapped before Разрешить, so that the approval carries writing and
        // the connection ends with canWrite true.
        compose.onNodeWithText("Разрешить").performClick()
        waitFor("claude.ai", substring = true)
        val linked = McpConnections.list(app).single()
        // The kind oauth comes from the server's decide, which creates its token with that kind; a
        // created connection gets the kind key instead.
        assertEquals(Triple("oauth", "Claude", true), Triple(linked.kind, linked.name, linked.canWrite))
        // decide removes the pending code after a decision, so looking the code up again must not
        // succeed.
        assertFalse("the code is used up", runCatching { McpConnections.lookup(app, code) }.isSuccess)
    }
}
