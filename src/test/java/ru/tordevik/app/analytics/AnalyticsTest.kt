/*
 * Exercises the analytics layer against a BackendStandIn server. Consent is recorded before each
 * test, and the server is closed after it. Tracked events reach the server once per flush, and a
 * crash report stays pending until the server accepts it. A separate test checks the pure session
 * rules, which need neither server nor context.
 */
package ru.tordevik.app.analytics

import android.app.Application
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
import ru.tordevik.app.api.ApiException
import ru.tordevik.app.data.LegalConsent
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(app)
    }

    @After fun down() = server.close()

    @Test fun trackedEventsAreSentOnFlushAndOnlyOnce() {
        Analytics.init(app)
        // The prop with a null value is there to show that it is dropped from what is sent, not
        // sent as a JSON null.
        Analytics.track("folder_open", "from" to "analytics-test", "none" to null)
        Analytics.flush(app)
        // The second flush must send nothing new; a duplicate would make the filtered count 2
        // instead of 1.
        Analytics.flush(app)
        val sent = server.events().filter { it.getJSONObject("props").optString("from") == "analytics-test" }
        assertEquals(1, sent.size)
        assertEquals("folder_open", sent[0].getString("name"))
        assertFalse(sent[0].getJSONObject("props").has("none"))
    }

    @Test fun crashIsRecordedAndKeptUntilTheServerTakesIt() {
        // The process-wide handler is saved so the finally block can put it back, since
        // CrashReporter.install replaces it for the whole JVM.
        val before = Thread.getDefaultUncaughtExceptionHandler()
        try {
            Thread.setDefaultUncaughtExceptionHandler { _, _ -> } // instead of the JVM's printing one
            CrashReporter.install(app)
            // Calling the installed handler directly records a crash without actually throwing on
            // the test thread.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("сбой"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        server.required["terms"] = "2027-01-01" // the server wants documents the phone has not accepted
        // While required and accepted versions differ, the upload is refused with an ApiException,
        // and the report must survive that failure.
        assertThrows(ApiException::class.java) { CrashReporter.flush(app) }
        assertTrue(CrashReporter.hasPending(app))

        server.required["terms"] = LegalConsent.REQUIRED.getValue("terms")
        CrashReporter.flush(app)
        val crash = server.crashes().single()
        assertEquals("java.lang.IllegalStateException" to "сбой", crash.getString("exception") to crash.getString("message"))
        assertFalse(CrashReporter.hasPending(app))
    }

    @Test fun sessionContinuesWithinTheGapAndEndsAtGoingToBackgroundAfterIt() {
        // With a 30_000 ms gap, returning at 100_499 is 29_999 ms after backgroundAt, so the
        // session continues. At 100_500 the gap is reached, so a new session starts and the old
        // one ends: (70_500 − 10_000) / 1000 = 60.5 s, reported as 60.
        val state = SessionRules.State("a", startedAt = 10_000, backgroundAt = 70_500)
        assertEquals(SessionRules.Decision.Continue, SessionRules.onForeground(state, 100_499, 30_000))
        assertEquals(SessionRules.Decision.Start(SessionRules.End("a", 70_500, 60)), SessionRules.onForeground(state, 100_500, 30_000))
        // A backgroundAt of 0 means no background moment is known, so a new session starts without
        // an End to report.
        assertEquals(SessionRules.Decision.Start(null), SessionRules.onForeground(state.copy(backgroundAt = 0), 100_500, 30_000))
    }
}
