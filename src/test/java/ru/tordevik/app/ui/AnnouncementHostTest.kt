/*
 * Carries one announcement from the backend to the screen and back. It is published with
 * until_action frequency, then fetched through Announcements.onLaunch, refresh and onResume, and
 * shown by AnnouncementHost inside TestHost. The button click is checked three ways: the opened
 * screen value, the cleared current announcement, and an announcement_action event flushed to the
 * backend. A second launch and resume then shows that an announcement already acted on does not
 * come back.
 */
package ru.tordevik.app.ui

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.tordevik.app.analytics.Analytics
import ru.tordevik.app.api.Announcements
import ru.tordevik.app.data.LegalConsent
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AnnouncementHostTest {
    private val compose = createComposeRule()
    @get:Rule val rules = screenRules(compose)
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun announcementFromTheServerShowsAndItsButtonIsRecorded() = BackendStandIn.startForApp().use { backend ->
        LegalConsent.accept(app)
        Analytics.init(app)
        backend.announce(JSONObject().put("id", 7).put("version", "1").put("title", "Дела теперь в календаре")
            .put("body", "Неделя и месяц").put("frequency", "until_action")
            .put("buttons", JSONArray().put(JSONObject().put("label", "Открыть дела")
                .put("action", "screen").put("value", "tasks").put("primary", true))))
        Announcements.onLaunch()
        Announcements.refresh(app)
        Thread.sleep(5)
        Announcements.onResume(app)
        val opened = mutableListOf<String>()
        // The host's callback receives the button's value, which is collected in opened.
        compose.setContent { TestHost { AnnouncementHost { opened += it } } }
        compose.onNodeWithText("Неделя и месяц").assertExists()
        compose.onNodeWithText("Открыть дела").performClick()
        assertEquals(listOf("tasks"), opened)
        // current is null once the button has been used.
        assertNull(Announcements.current)
        // flush sends the queued events to the backend, where events() reads them back.
        Analytics.flush(app)
        val acted = backend.events().filter { it.getString("name") == "announcement_action" }
        // The event's props record the button's action kind, screen, not its value tasks.
        assertEquals(listOf("screen"), acted.map { it.getJSONObject("props").getString("action") })
        Announcements.onLaunch()
        Announcements.onResume(app)
        assertNull("acted on: not shown at the next open", Announcements.current)
    }
}
