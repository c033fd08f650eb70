/*
 * Tests the home-screen widgets through Robolectric's shadow AppWidgetManager. It creates a widget
 * from a provider class and a layout, and it gives real views that the test reads and clicks.
 * Notes with items come from AlertsFixtures, on stores reset before each test. After each click,
 * idle is called before the widget is read again. The tasks widget is checked for today's list,
 * marking a task done and its mode toggle. The capture widget is checked for what its two buttons
 * start.
 */
package ru.tordevik.app.widget

import android.appwidget.AppWidgetManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.tordevik.app.R
import ru.tordevik.app.data.NotesStore
import ru.tordevik.app.reminder.AlertsFixtures
import ru.tordevik.app.reminder.AlertsFixtures.app
import ru.tordevik.app.reminder.AlertsFixtures.idle
import ru.tordevik.app.reminder.AlertsFixtures.item
import ru.tordevik.app.reminder.AlertsFixtures.note

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    /**
     * A getter, so each use takes the shadow of the current AppWidgetManager instance.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Today's local midnight in epoch milliseconds, used as the due time of the all-day items.
     */
    private val today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Before
    fun setUp() = AlertsFixtures.freshStores()

    /**
     * Returns the new widget's id, which the other helpers use to fetch its current view.
     */
    private fun placeTasks(): Int = widgets.createWidget(TasksWidgetProvider::class.java, R.layout.widget_tasks)

    /** Texts of the views with [id] under the list, in order. */
    private fun texts(widget: Int, id: Int): List<String> {
        val list = widgets.getViewFor(widget).findViewById<ViewGroup>(R.id.widget_tasks_list)
        // mapNotNull drops rows that lack a view with that id, so group headers and task rows can
        // be read apart from the same list.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    private fun click(widget: Int, id: Int, row: Int = 0) {
        val root = widgets.getViewFor(widget)
        // The mode toggle lies outside the list; any other id is looked up inside the given row of
        // the list.
        val view = if (id == R.id.widget_tasks_mode) root.findViewById<View>(id)
        else root.findViewById<ViewGroup>(R.id.widget_tasks_list).getChildAt(row).findViewById(id)
        view.performClick()
        idle()
    }

    @Test
    fun placedTasksWidgetShowsTodaysTasks() {
        note(1, item("a", "Купить хлеб", today, allDay = true))
        // An item without a due date must not be listed in the default view, which shows only
        // today's tasks.
        note(2, item("b", "Когда-нибудь", null))
        val id = placeTasks()
        assertTrue(TasksWidgetProvider.isPlaced(app))
        assertEquals(listOf("Сегодня"), texts(id, R.id.widget_group_title))
        assertEquals(listOf("Купить хлеб"), texts(id, R.id.widget_row_title))
        assertEquals(listOf("весь день"), texts(id, R.id.widget_row_meta))
    }

    @Test
    fun checkingARowMarksTheTaskDone() {
        note(1, item("a", "Купить хлеб", today, allDay = true))
        val id = placeTasks()
        // The index is row 1 because row 0 is the Сегодня group header.
        click(id, R.id.widget_row_check, row = 1)
        assertTrue(NotesStore.get(1)!!.items.single().done)
        // With its only task done, the list shows no titles and the empty view becomes visible.
        assertEquals(emptyList<String>(), texts(id, R.id.widget_row_title))
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.widget_tasks_empty).visibility)
    }

    @Test
    fun modeToggleSwitchesBetweenUrgentAndUndated() {
        note(1, item("a", "Купить хлеб", today, allDay = true))
        note(2, item("b", "Когда-нибудь", null))
        val id = placeTasks()
        // The first press switches to undated items and sets the label to Без срока; the second
        // press brings back today's task.
        click(id, R.id.widget_tasks_mode)
        assertEquals(listOf("Когда-нибудь"), texts(id, R.id.widget_row_title))
        assertEquals("Без срока", widgets.getViewFor(id).findViewById<TextView>(R.id.widget_tasks_mode_text).text)
        click(id, R.id.widget_tasks_mode)
        assertEquals(listOf("Купить хлеб"), texts(id, R.id.widget_row_title))
    }

    @Test
    fun captureWidgetButtonsStartVoiceAndTextCapture() {
        val id = widgets.createWidget(CaptureWidgetProvider::class.java, R.layout.widget_capture)
        val root = widgets.getViewFor(id)
        root.findViewById<View>(R.id.widget_voice).performClick()
        idle()
        // The voice button starts a service and the text button an activity. Both are compared by
        // class name as a string, and the activity must carry WIDGET as its source extra.
        assertEquals("ru.tordevik.app.capture.CaptureVoiceService", shadowOf(app).nextStartedService.component?.className)
        root.findViewById<View>(R.id.widget_text).performClick()
        idle()
        val text = shadowOf(app).nextStartedActivity
        assertEquals("ru.tordevik.app.capture.TextCaptureActivity", text.component?.className)
        assertEquals("WIDGET", text.getStringExtra("ru.tordevik.app.SOURCE"))
    }
}
