/*
 * Checks that controls on ReminderSettingsScreen write through to Settings. The test raises the
 * call lead time, switches task reminders off and clicks the morning and evening switches. It then
 * calls freshStores again and expects the changed values to survive it.
 */
package ru.tordevik.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.tordevik.app.data.Settings
import ru.tordevik.app.reminder.AlertsFixtures

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class ReminderSettingsScreenTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)

    @Test
    fun changedPreferencesAreWhatSettingsReports() {
        AlertsFixtures.freshStores()
        compose.setContent { TestHost { ReminderSettingsScreen {} } }
        compose.onNodeWithContentDescription("Больше: Созвон").performScrollTo().performClick()
        // A single press of Больше on the call row gives a 15-minute lead.
        assertEquals(15, Settings.reminderPrefs().callMin)
        compose.onNodeWithText("Задачи").performScrollTo().performClick()
        assertFalse(Settings.taskRemindEnabled)
        compose.onNodeWithText("Утром").performScrollTo().performClick()
        compose.onNodeWithText("Вечером").performScrollTo().performClick()
        AlertsFixtures.freshStores()
        assertEquals(15 to false, Settings.prepCallMin to Settings.taskRemindEnabled)
        // After one click each, both switches read true.
        assertEquals(true to true, Settings.morningEnabled to Settings.reviewEnabled)
    }
}
