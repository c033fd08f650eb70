/*
 * Tests the gesture overlay. GestureOverlayService adds a ZGestureView to the window manager, and
 * strokes drawn through that view are recognised as letters. Each letter starts a capture
 * activity, takes a screenshot, or is replayed as a touch. Robolectric shadows provide the overlay
 * permission, the window manager, toasts and screenshot results. The screenshot and replay paths
 * need TouchReplayService connected, which connectReplay sets up.
 */
package ru.tordevik.app.gesture

import android.accessibilityservice.AccessibilityService
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowToast
import ru.tordevik.app.data.Prefs
import ru.tordevik.app.reminder.AlertsFixtures.app
import ru.tordevik.app.reminder.AlertsFixtures.idle

@RunWith(RobolectricTestRunner::class)
class GestureOverlayServiceTest {

    @Before
    fun setUp() {
        // Both the overlay permission and the setting start on, because sync checks these two
        // conditions in the first test.
        ShadowSettings.setCanDrawOverlays(true)
        Prefs.setGestureEnabled(app, true)
        // The connected accessibility service is a static reference: none is connected at first.
        TouchReplayService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    private fun connectReplay(): TouchReplayService =
        Robolectric.buildService(TouchReplayService::class.java).create().get().also {
            // onServiceConnected is protected, so it is called by reflection to connect the
            // service as the system would.
            AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(it)
        }

    private fun zone(): ZGestureView {
        // startCommand runs the service so that it adds its view. The last ZGestureView found in
        // the window manager is the one used.
        Robolectric.buildService(GestureOverlayService::class.java).create().startCommand(0, 1)
        return Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .filterIsInstance<ZGestureView>().last()
    }

    /** Draws [points] (screen px) through the zone as one finger stroke. */
    private fun ZGestureView.draw(vararg points: Pair<Float, Float>) {
        // Each segment is split into ten evenly spaced points and the final point is added at the
        // end. For example, (0,0)→(300,0) gives x = 0, 30, …, 270, and the next segment starts at
        // 300.
        val dense = points.toList().zipWithNext { a, b ->
            (0 until 10).map { i -> a.first + (b.first - a.first) * i / 10 to a.second + (b.second - a.second) * i / 10 }
        }.flatten() + points.last()
        dense.forEachIndexed { i, (x, y) ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; dense.lastIndex -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Event times advance 10 ms per point, so the whole stroke shares one steady timeline.
            dispatchTouchEvent(MotionEvent.obtain(0L, i * 10L, action, x, y, 0))
        }
        // Idling the main looper runs whatever work the stroke posted.
        idle()
    }

    private val ZGestureView.touchable get() =
        (layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE == 0

    @Test
    fun overlayFollowsTheSettingAndThePermission() {
        GestureOverlayService.sync(app)
        assertEquals(GestureOverlayService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        ShadowSettings.setCanDrawOverlays(false)
        GestureOverlayService.sync(app)
        // Losing the overlay permission makes sync stop the service.
        assertEquals(GestureOverlayService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        ShadowSettings.setCanDrawOverlays(true)
        Prefs.setGestureEnabled(app, false)
        GestureOverlayService.sync(app)
        // With the setting off, sync starts nothing even though the permission is back.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun zOpensTextCaptureAndPausesTouchesUntilItCloses() {
        val zone = zone()
        // The four corners, top-left, top-right, bottom-left and bottom-right, trace a Z.
        zone.draw(0f to 0f, 300f to 0f, 0f to 300f, 300f to 300f)
        val capture = shadowOf(app).nextStartedActivity
        assertEquals("ru.tordevik.app.capture.TextCaptureActivity", capture.component?.className)
        assertEquals("GESTURE", capture.getStringExtra("ru.tordevik.app.SOURCE"))
        // The capture is started with RESUME_GESTURE set. The zone then takes no touches until
        // resumeTouches is called.
        assertTrue(capture.getBooleanExtra("ru.tordevik.app.RESUME_GESTURE", false))
        assertTrue(!zone.touchable)
        GestureOverlayService.resumeTouches(app)
        idle()
        assertTrue(zone.touchable)
    }

    @Test
    fun vOpensVoiceCapture() {
        zone().draw(0f to 0f, 150f to 300f, 300f to 0f)
        assertEquals("ru.tordevik.app.capture.VoiceCaptureActivity", shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun pTakesAScreenshotThroughTheAccessibilityService() {
        val zone = zone()
        // Without the accessibility service the stroke only asks to turn it on.
        val p = arrayOf(0f to 400f, 0f to 0f, 150f to 0f, 200f to 50f, 200f to 150f, 150f to 200f, 0f to 200f)
        zone.draw(*p)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("спец. возможностях"))
        val replay = connectReplay()
        // The screenshot is made to fail with an internal error, so the only expected result is
        // the failure toast and no started activity.
        shadowOf(replay).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERNAL_ERROR)
        zone.draw(*p)
        assertEquals("Скриншот не получился", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aTapThatIsNoLetterIsReplayedToTheAppBelow() {
        val zone = zone()
        val replay = connectReplay()
        // A one-pixel move is no letter. With the replay service connected, exactly one gesture is
        // dispatched to it.
        zone.draw(20f to 20f, 21f to 21f)
        assertEquals(1, shadowOf(replay).gesturesDispatched.size)
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
