/*
 * Prepares every main-screen test. Before each test it pauses Choreographer frames, starts
 * TestServer, registers an instant account with a companion named Momo through the app's own
 * repository, and marks onboarding done. Tests call launch() to build MainActivity and wait for
 * start-up. They then use until() to pump the main looper while network replies land, advance() to
 * move the looper clock, and the helpers to read the bubble, resources and dialogs. close() tears
 * the activity down after each test.
 */
package app.raltavik.main

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.raltavik.MainActivity
import app.raltavik.RaltavikApp
import app.raltavik.TestServer
import app.raltavik.databinding.ActivityMainBinding
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * A registered account made through the app's own repository calls against the game-server
 * stand-in, then the main screen launched on it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class MainScreenBase {
    protected lateinit var app: RaltavikApp
    protected lateinit var controller: ActivityController<MainActivity>
    /**
     * act and b read through controller, so using them before launch() throws.
     */
    protected val act: MainActivity get() = controller.get()
    protected val b: ActivityMainBinding get() = act.binding
    protected val repo get() = app.repository

    @Before
    fun register() {
        // The scene animates every frame: frames come only as the clock is advanced, not on each idle.
        ShadowChoreographer.setPaused(true)
        // Frames are 100 ms apart, so the advance(250) in launch yields two frames.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100))
        TestServer.start()
        app = RuntimeEnvironment.getApplication() as RaltavikApp
        // runBlocking makes setup wait for both calls, and getOrThrow fails the test if either
        // Result is a failure.
        runBlocking {
            repo.ensureInstantAccount("en").getOrThrow()
            // Momo and Ana set here are the names the tests later expect in the screen's lines.
            repo.createCompanion("Momo", List(5) { 0.5f }, "Ana", "").getOrThrow()
        }
        app.prefs.onboardingDone = true
    }

    /** Ends the screen, so its loops don't run on into the next test. */
    @After
    fun close() {
        // Teardown errors are swallowed so they can't mask the test's own outcome.
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
    }

    protected fun launch(): MainActivity {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        advance(250)  // a frame: the first layout
        // Start-up is over once the first words are shown and the update check is under way.
        until("the start-up") { b.nameText.text.toString() == "Momo" && app.prefs.lastUpdateCheckAt > 0 }
        return act
    }

    /** Runs the main looper until [cond] holds (network answers come back on it). */
    protected fun until(what: String, cond: () -> Boolean) {
        // The 15 s deadline is wall-clock time, because the replies being awaited don't depend on
        // the paused looper clock.
        val end = System.nanoTime() + 15_000_000_000L
        while (true) {
            // idle runs whatever is due on the main looper now, without moving its clock forward.
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(5)
        }
    }

    protected fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    protected fun bubble() = b.reactionBubble.text.toString()
    protected fun lines(array: Int) = app.resources.getStringArray(array).toList()
    protected fun str(id: Int, vararg args: Any) = app.getString(id, *args)

    protected fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    protected fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(which).performClick()
        advance(1500)  // the dialog delivers its button's click a moment later
    }

    /** The first view under [root] showing [text]. */
    protected fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        // The search is depth-first over children in order, so the first match in layout order
        // wins; it returns null when nothing matches.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /**
     * This throws when no dialog exists yet, unlike dialogTitle, which returns null.
     */
    protected fun latestDialogView(): View = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView

    /** The latest dialog's title, or null while there is none. */
    protected fun dialogTitle(): String? =
        (ShadowDialog.getLatestDialog()?.window?.decorView?.findViewById<View>(androidx.appcompat.R.id.alertTitle) as? TextView)?.text?.toString()
}
