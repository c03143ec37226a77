/*
 * Creates a PetWidget through Robolectric's AppWidgetManager shadow, which inflates the layout and
 * runs the provider's update. It checks the text line, the portrait and the click target against
 * the creature of a fresh account.
 */
package app.raltavik.data

import android.appwidget.AppWidgetManager
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import app.raltavik.MainActivity
import app.raltavik.R
import app.raltavik.ScreensFixture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 34: the home-screen widget shows the creature's portrait, name and mood, and opens the app. */
@RunWith(RobolectricTestRunner::class)
class PetWidgetTest {
    @Test
    fun widgetShowsPortraitNameAndMoodAndOpensTheMainScreen() = runBlocking {
        val app = ScreensFixture.app
        ScreensFixture.creature("Pip")
        // Looks up the mood label by resource name, "mood_" plus the state's mood; an unknown mood
        // gives id 0, and getString then throws.
        val mood = app.getString(app.resources.getIdentifier("mood_${app.repository.state.value!!.mood}", "string", app.packageName))

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(PetWidget::class.java, R.layout.widget_pet))!!

        // The line is the name and the mood label joined by a middle dot with two spaces on each
        // side.
        assertEquals("Pip  ·  $mood", view.requireViewById<TextView>(R.id.widgetLine).text.toString())
        // The portrait is set as a bitmap rather than a resource, so it reads back as a
        // BitmapDrawable.
        assertTrue(view.requireViewById<ImageView>(R.id.widgetPet).drawable is BitmapDrawable)
        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
