/*
 * Tests Announcements against a BackendStandIn server and against a raw socket. A blocking
 * announcement is fetched with its image and stays current until a closing button is used. An
 * image download cut off halfway yields no image, and a later call fetches it again once the full
 * bytes are served.
 */
package ru.tordevik.app.api

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tordevik.app.data.LegalConsent
import stand_in.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AnnouncementsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var server: BackendStandIn

    @Before fun up() {
        server = BackendStandIn.startForApp()
        LegalConsent.accept(ctx)
    }

    @After fun down() = server.close()

    /**
     * The getter builds a fresh 4×4 PNG on each access. The second test copies it once, so every
     * response serves the same bytes.
     */
    private val png get() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test fun blockingAnnouncementIsFetchedShownWithItsImageAndStaysUntilActedOn() {
        val buttons = JSONArray()
            .put(JSONObject().put("label", "Обновить").put("action", "update").put("primary", true))
            .put(JSONObject().put("label", "Понятно"))
        server.announce(JSONObject().put("id", 7).put("version", "2").put("title", "Новая версия")
            .put("body", "Обнови приложение").put("buttons", buttons).put("blocking", true), png)

        Announcements.refresh(ctx)
        // Idling the main looper lets whatever refresh posted there run before current is read.
        shadowOf(Looper.getMainLooper()).idle()

        val item = Announcements.current!!
        assertEquals("Новая версия", item.title)
        // The second button has no action in the JSON, so it is expected to map to "close".
        assertEquals(listOf("update", "close"), item.buttons.map { it.action })
        assertNotNull(Announcements.image(ctx, item))
        // Acting on the update button must leave a blocking announcement current. Only the close
        // action clears it.
        Announcements.acted(ctx, item, item.buttons[0])
        assertEquals(item, Announcements.current)
        Announcements.acted(ctx, item, item.buttons[1])
        assertNull(Announcements.current)
    }

    @Test fun anImageCutShortIsFetchedAgain() {
        val png = png
        var whole = false
        // Serves the image but, until [whole], resets the connection halfway through it.
        val images = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) runCatching {
                images.accept().use { c ->
                    c.getInputStream().bufferedReader().let { r -> while (r.readLine().orEmpty().isNotEmpty()) Unit }
                    // Content-Length always announces the whole PNG, so a half body is a short
                    // read rather than a smaller image.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${png.size}\r\n\r\n".toByteArray() + if (whole) png else png.copyOf(png.size / 2))
                    // After a pause, a zero linger makes close() reset the connection instead of
                    // ending it cleanly.
                    if (!whole) Thread.sleep(300).also { c.setSoLinger(true, 0) }
                }
            }.onFailure { if (images.isClosed) return@thread }
        }
        // Pointing the API base URL at the socket sends the image request there. The finally block
        // restores the server's URL for later tests.
        System.setProperty("tordevik.api.url", "http://127.0.0.1:${images.localPort}")
        try {
            val item = Announcements.Item(8, "1", "Картинка", "", "/img", emptyList(), "once", false)
            // The truncated download must give null and must not be kept as if it were the image.
            assertNull(Announcements.image(ctx, item))
            whole = true
            assertNotNull(Announcements.image(ctx, item))
        } finally {
            images.close()
            System.setProperty("tordevik.api.url", server.url)
        }
    }
}
