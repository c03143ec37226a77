/*
 * Sets up a playdate with Pip as host and Mia as guest, then opens PlaydateLogActivity. It waits
 * until some text anywhere in the window starts with "Pip the ", which is how the test expects the
 * encounter to be listed.
 */
package app.raltavik.ui

import app.raltavik.ScreensFixture
import app.raltavik.ScreensFixture.texts
import app.raltavik.ScreensFixture.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PlaydateLogActivityTest {

    @Test
    fun pastEncountersAreListed() {
        ScreensFixture.playdate(host = "Pip", guest = "Mia")
        val a = Robolectric.buildActivity(PlaydateLogActivity::class.java).setup().get()
        waitUntil { texts(a.window.decorView).any { it.startsWith("Pip the ") } }
    }
}
