/*
 * Walks McpConnections through one sequence against a BackendStandIn server. It creates a token,
 * lists it, grants write access, approves a client code, and revokes the created connection.
 * Afterwards only the connection made by the approval is left, and the locally cached list matches
 * the last list fetched from the server.
 */
package ru.tordevik.app.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.data.LegalConsent
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class McpConnectionsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
    }

    @After fun down() = server.close()

    @Test fun tokenIsCreatedListedAllowedToWriteAndRevokedAndACodeIsApproved() {
        val created = McpConnections.create(ctx, "Claude")
        assertEquals(McpConnections.serverUrl, created.url)
        // The token begins with the connection's prefix, so the prefix shown in a list can
        // identify the token.
        assertTrue(created.token.startsWith(created.connection.prefix))
        assertEquals(listOf("Claude"), McpConnections.list(ctx).map { it.name })
        assertTrue(McpConnections.setWrite(ctx, created.connection.id, true).canWrite)

        // The server issues a code for a pending client request; lookup turns it into the
        // request's client name, host and id.
        val code = server.approvalCode("Claude Desktop", "claude.ai")
        val approval = McpConnections.lookup(ctx, code)
        assertEquals("Claude Desktop" to "claude.ai", approval.clientName to approval.clientHost)
        McpConnections.decide(ctx, approval.requestId, approve = true)
        McpConnections.revoke(ctx, created.connection.id)

        val left = McpConnections.list(ctx).single()
        assertEquals("claude.ai", left.clientHost)
        // The approved connection does not inherit the write permission that was given to the
        // revoked one.
        assertFalse(left.canWrite)
        assertEquals(listOf(left), McpConnections.cached(ctx))
        // A code is good for one decision.
        assertThrows(ApiException::class.java) { McpConnections.lookup(ctx, code) }
    }
}
