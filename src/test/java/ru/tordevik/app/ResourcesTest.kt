/*
 * Checks under Robolectric that the generated R ids point at real committed resources. It reads
 * one string's exact text, confirms a drawable's resource type, inflates the capture widget layout
 * to find its mic view and timer, and loads a bundled font.
 */
package ru.tordevik.app

import android.view.LayoutInflater
import android.widget.Chronometer
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test
    fun committedIdsResolveToTheirResources() {
        assertEquals("Нет доступа к микрофону", context.getString(R.string.mic_denied))
        assertEquals("drawable", context.resources.getResourceTypeName(R.drawable.ic_m_mic))
        // A null parent is enough here, because the test only searches the inflated tree and never
        // attaches it.
        val widget = LayoutInflater.from(context).inflate(R.layout.widget_capture, null)
        assertNotNull(widget.findViewById(R.id.widget_mic))
        // Comparing exact classes fails if the layout declares a subclass or a different view
        // under that id.
        assertEquals(Chronometer::class.java, widget.findViewById<Chronometer>(R.id.widget_timer).javaClass)
        assertNotNull(context.resources.getFont(R.font.inter_bold))
    }
}
