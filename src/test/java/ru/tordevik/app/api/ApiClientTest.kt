/*
 * Checks ApiClient's session and consent handling against a BackendStandIn server, using a GET of
 * the announcements endpoint as the probe call. It covers creating an anonymous session on first
 * use, refreshing it after expiry, recovering from a revoked session, and resending accepted legal
 * documents when the server asks for consent.
 */
package ru.tordevik.app.api

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.data.LegalConsent
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
    }

    @After fun down() = server.close()

    private fun announcements() = ApiClient.get(ctx, "/v1/announcements")

    @Test fun anonymousSessionIsCreatedOnFirstCallAndRefreshedWhenExpired() {
        // No session exists before the first call, so the call itself must create the anonymous
        // user.
        assertNull(AuthStore.userId(ctx))
        announcements()
        val user = AuthStore.userId(ctx)!!
        assertEquals(true, server.user(user)?.getBoolean("is_anonymous"))
        val first = AuthStore.accessToken(ctx)
        // The server's clock passes the token's end, the phone's does not: 401 token_expired, refresh, repeat.
        server.advance(2 * 3600_000L)
        assertNotNull(announcements())
        assertNotEquals(first, AuthStore.accessToken(ctx))
        // A refresh keeps the same user; only the access token changes.
        assertEquals(user, AuthStore.userId(ctx))
    }

    @Test fun tokenNearItsEndIsRefreshedBeforeSending() {
        server.accessTtl = 30 // less than the minute of margin
        announcements()
        val first = AuthStore.accessToken(ctx)
        assertNotEquals(first, AuthStore.accessToken(ctx))
    }

    @Test fun revokedSessionStartsAnewWhenAnonymousAndAsksForSignInWhenSignedIn() {
        announcements()
        val anonymous = AuthStore.userId(ctx)
        // Logging out on the server revokes the session that the phone still holds.
        server.call("POST", "/v1/auth/logout", null, AuthStore.accessToken(ctx))
        announcements()
        // An anonymous session that is revoked is replaced silently by a new anonymous user.
        assertNotEquals(anonymous, AuthStore.userId(ctx))

        AuthStore.signInWith(ctx, AuthStore.Provider.YANDEX, "yandex:olga")
        server.call("POST", "/v1/auth/logout", null, AuthStore.accessToken(ctx))
        // A revoked signed-in session is not replaced. The call fails with the sign-in-required
        // code, and the account is marked as needing sign-in.
        val e = assertThrows(ApiException::class.java) { announcements() }
        assertEquals(AuthStore.CODE_SIGN_IN_REQUIRED, e.code)
        assertTrue(AuthStore.account(ctx).needsSignIn)
    }

    @Test fun consentRequiredIsAnsweredWithTheAcceptedDocumentsOnlyWhenVersionsMatch() {
        announcements()
        // Once the server has dropped its consent records, the client must answer the consent
        // demand with the documents it accepted and succeed.
        server.dropConsents()
        assertNotNull(announcements())

        server.dropConsents()
        server.required["terms"] = "2027-01-01"
        // When the required version differs from the accepted one, resending cannot help, so the
        // 403 with LegalConsent.CODE reaches the caller.
        val e = assertThrows(ApiException::class.java) { announcements() }
        assertEquals(403, e.status)
        assertEquals(LegalConsent.CODE, e.code)
    }
}
