/*
 * Checks that ConsentScreen's continue button does nothing until both consent boxes are ticked.
 * Once both are ticked, it must call back once and record acceptance in LegalConsent. The checks
 * go through the application context. tap matches by substring, so a short opening phrase is
 * enough to find each label.
 */
package ru.tordevik.app.ui.onboarding

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.LegalConsent
import ru.tordevik.app.ui.TestHost
import ru.tordevik.app.ui.screenRules

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ConsentScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun tap(text: String) = compose.onNodeWithText(text, substring = true).performClick()

    @Test
    fun continueNeedsBothTicksThenRecordsAcceptance() {
        // Counts calls to the screen's accept callback.
        var accepted = 0
        compose.setContent { TestHost { ConsentScreen { accepted++ } } }

        tap("Я принимаю")
        tap("Продолжить")
        // One tick is not enough.
        assertEquals(0, accepted)
        tap("Я принимаю")            // unticked again
        tap("Я даю согласие")
        tap("Продолжить")
        assertEquals(0, accepted)
        // Still one tick, so nothing is stored either.
        assertFalse(LegalConsent.isAccepted(app))

        tap("Я принимаю")
        tap("Продолжить")
        assertEquals(1, accepted)
        // Both ticks: callback runs once and acceptance is stored for the app.
        assertTrue(LegalConsent.isAccepted(app))
        // every required document is recorded for the server
        assertEquals(LegalConsent.REQUIRED.size, LegalConsent.items(app).length())
    }
}
