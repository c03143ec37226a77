/*
 * Robolectric tests of the activation link. A link carrying a token issued by the test server
 * registers the account and moves on to the main screen. A link with no token returns to
 * onboarding.
 */
package app.raltavik

import android.content.Intent
import android.net.Uri
import app.raltavik.ScreensFixture.app
import app.raltavik.ScreensFixture.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ActivationActivityTest {

    /**
     * Starts the activity through its full lifecycle with a VIEW intent for the given link.
     */
    private fun open(link: String) = Robolectric.buildActivity(
        ActivationActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))
    ).setup().get()

    @Test
    fun theLinksTokenActivatesTheAccountAndOpensTheMainScreen() {
        val server = ScreensFixture.server()
        runBlocking { app.repository.requestActivationLink("bo@example.com", "en") }.getOrThrow()
        val a = open("https://api.example/activate?token=${server.activationToken("bo@example.com")}")
        // Activation completes asynchronously, so the test waits for the activity to finish before
        // checking stored preferences.
        waitUntil { a.isFinishing }
        assertTrue(app.prefs.isRegistered)
        assertEquals("bo@example.com", app.prefs.accountEmail)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun aLinkWithoutATokenGoesBackToOnboarding() {
        val a = open("https://api.example/activate")
        // No wait is needed here, because with no token the activity finishes during setup.
        assertTrue(a.isFinishing)
        assertFalse(app.prefs.isRegistered)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
