/*
 * Robolectric tests of the onboarding screens, each starting from a fresh test server set up in
 * the Before method. They cover skipping onboarding for a registered user and the whole page flow
 * up to a named creature. They also cover restoring an account by email into a waiting state that
 * survives a restart, and switching the display language. The pages live in one ViewFlipper driven
 * by the next button. The tests wait on asynchronous work with waitUntil rather than fixed delays.
 */
package app.raltavik

import android.content.res.Configuration
import android.os.LocaleList
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AppCompatDelegate
import app.raltavik.ScreensFixture.app
import app.raltavik.ScreensFixture.confirm
import app.raltavik.ScreensFixture.dialog
import app.raltavik.ScreensFixture.views
import app.raltavik.ScreensFixture.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class OnboardingActivityTest {

    @Before fun server() { ScreensFixture.server() }

    @Test
    fun aRegisteredUserGoesStraightToTheMainScreen() {
        // With a creature already created, the activity finishes during setup and goes on to the
        // main screen.
        ScreensFixture.creature("Pip")
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertTrue(a.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun onboardingCreatesTheCreatureWithTheChosenName() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = a.requireViewById<Button>(R.id.nextButton)
        val flipper = a.requireViewById<ViewFlipper>(R.id.flipper)
        next.performClick()                                        // language → welcome
        a.requireViewById<EditText>(R.id.humanInput).setText("Ana")
        next.performClick()                                        // instant account, questions
        val options = a.requireViewById<LinearLayout>(R.id.toneOptions)
        // Page 3 follows the questions. Each question's options are filled and enabled
        // asynchronously, so the loop waits for either the options or the page before tapping the
        // first option.
        while (flipper.displayedChild != 3) {                      // answer each question
            waitUntil { flipper.displayedChild == 3 || (options.childCount > 0 && options.getChildAt(0).isEnabled) }
            if (flipper.displayedChild != 3) options.getChildAt(0).performClick()
        }
        val chips = a.requireViewById<LinearLayout>(R.id.nameChips)
        waitUntil { chips.childCount > 0 }
        // The text of the last chip is later expected as the creature's saved name.
        val chosen = chips.getChildAt(chips.childCount - 1) as TextView
        chosen.performClick()
        repeat(4) { next.performClick() }                          // name, screen, sense, ready
        waitUntil { a.isFinishing }

        assertEquals(chosen.text.toString(), app.repository.state.value?.name)
        assertTrue(app.prefs.isRegistered)
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
    }

    @Test
    fun restoringByEmailSendsALinkAndWaitsForIt() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        a.requireViewById<TextView>(R.id.restoreLink).performClick()
        // The restore dialog must contain exactly one text field, or single() fails.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("ana@example.com")
        confirm()
        val waiting = a.requireViewById<View>(R.id.activationWaitingLayout)
        waitUntil { waiting.visibility == View.VISIBLE }
        assertTrue(app.prefs.awaitingActivation)
        assertNotNull(ScreensFixture.server().activationToken("ana@example.com"))
        // Opened again while waiting: the waiting view, with no NEXT over it.
        val again = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, again.requireViewById<View>(R.id.activationWaitingLayout).visibility)
        assertEquals(View.GONE, again.requireViewById<View>(R.id.nextButton).visibility)
    }

    @Test
    fun choosingALanguageShowsTheNextPagesInIt() {
        val c = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        // Each pair is a language radio button and the heading expected on the welcome page in
        // that language; English comes last.
        for ((lang, welcome) in listOf(R.id.langEs to "Bienvenida", R.id.langPt to "Boas-vindas", R.id.langEn to "Welcome")) {
            c.get().requireViewById<RadioButton>(lang).performClick()
            // Robolectric only stores the app's locale; apply it as the system does, recreating the activity
            val locales = AppCompatDelegate.getApplicationLocales().unwrap() as LocaleList
            // configurationChange recreates the activity, so every later lookup goes through
            // c.get() to reach the new instance.
            c.configurationChange(Configuration(c.get().resources.configuration).apply { setLocales(locales) })
            c.get().requireViewById<Button>(R.id.nextButton).performClick()
            val page = c.get().requireViewById<ViewFlipper>(R.id.flipper).currentView as ViewGroup
            // The heading is the first child of the current flipper page.
            assertEquals(welcome, (page.getChildAt(0) as TextView).text.toString())
        }
    }
}
