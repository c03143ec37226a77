/*
 * Drives the settings screen against a signed-up account made in @Before. Each test builds a fresh
 * SettingsActivity, clicks a row, confirms the dialog it opens and then checks prefs. Where the
 * outcome needs the server, the test waits for it with waitUntil before asserting on the screen.
 */
package app.raltavik

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import app.raltavik.ScreensFixture.app
import app.raltavik.ScreensFixture.confirm
import app.raltavik.ScreensFixture.dialog
import app.raltavik.ScreensFixture.views
import app.raltavik.ScreensFixture.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SettingsActivityTest {

    /**
     * Every test needs a registered account, or the account rows would have nothing to act on.
     */
    @Before fun account() { ScreensFixture.creature("Pip") }

    /**
     * setup() takes the activity through create, start and resume, so its views are bound to the
     * current prefs.
     */
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun aToggleIsKeptInPrefs() {
        open().requireViewById<CompoundButton>(R.id.switchHaptics).performClick()
        // One click turns haptics off, so this assertion only holds if the switch starts checked.
        assertFalse(app.prefs.hapticsEnabled)
        // A second, newly built activity must read the switch state back from prefs rather than
        // from the first screen.
        assertFalse(open().requireViewById<CompoundButton>(R.id.switchHaptics).isChecked)
    }

    @Test
    fun anAddedEmailIsAttachedToTheAccount() {
        val a = open()
        a.requireViewById<android.view.View>(R.id.accountEmailRow).performClick()
        // The email dialog must contain exactly one EditText; single() fails the test on zero or
        // on several.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("pip@example.com")
        confirm()
        // The email reaches prefs only after the server accepts it, so the test polls instead of
        // asserting right after the click.
        waitUntil { app.prefs.accountEmail == "pip@example.com" }
        assertEquals("pip@example.com", a.requireViewById<TextView>(R.id.accountEmailValue).text.toString())
    }

    @Test
    fun loggingOutReturnsToOnboarding() {
        val a = open()
        a.requireViewById<TextView>(R.id.logoutRow).performClick()
        confirm()
        // The screen finishes only once the logout call has returned, which happens off the main
        // thread.
        waitUntil { a.isFinishing }
        assertFalse(app.prefs.isRegistered)
        // nextStartedActivity also removes the intent from the shadow's queue, so it can be read
        // only once.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun deletingTheAccountReturnsToOnboarding() {
        val a = open()
        a.requireViewById<TextView>(R.id.deleteAccountRow).performClick()
        confirm()
        waitUntil { a.isFinishing }
        assertFalse(app.prefs.isRegistered)
        assertEquals(OnboardingActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }
}
