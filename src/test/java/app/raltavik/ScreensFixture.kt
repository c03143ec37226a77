package app.raltavik

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.raltavik.stub.GameServer
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Shared steps of the screen tests: accounts made through the repository, waiting, dialogs. */
object ScreensFixture {
    /**
     * Robolectric's application for the current test, cast to RaltavikApp; a test configured with
     * a plain Application fails on this cast.
     */
    val app: RaltavikApp get() = RuntimeEnvironment.getApplication() as RaltavikApp

    fun server(): GameServer = TestServer.start()

    /** A registered account whose creature is called [name], made the way onboarding makes it; its id. */
    fun creature(name: String): String = runBlocking {
        server()
        // getOrThrow turns a failed Result into the test's exception, so a companion is only
        // created once sign-up has succeeded.
        app.repository.ensureInstantAccount("en").getOrThrow()
        app.repository.createCompanion(name, List(5) { 0.5f }, null, "").getOrThrow()
        app.prefs.onboardingDone = true
        // The companion call stores the new creature's id in prefs; the !! fails the test if it
        // did not.
        app.prefs.creatureId!!
    }

    /** [host] shows its playdate code, then this phone changes hands to [guest], who meets [host]. */
    fun playdate(host: String, guest: String): String = runBlocking {
        val hostId = creature(host)
        val code = app.repository.playdateBroadcast().getOrThrow().code
        // Logging out drops the host's session, so the next creature() call signs up a second
        // account on the same phone.
        app.repository.logout()
        creature(guest)
        app.repository.playdateRedeem(code).getOrThrow()
        hostId
    }

    /** Runs the main looper (and its clock) until [done] holds, while the network answers. */
    fun waitUntil(done: () -> Boolean) {
        // The deadline is wall-clock time, not looper time; each round moves the looper clock 20
        // ms and sleeps 10 ms so replies from other threads can land.
        val until = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(10)
        }
    }

    /**
     * Fails if no dialog has been shown yet or if the latest one is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The default is evaluated at each call, so a bare confirm() clicks the positive button of the
     * dialog shown last.
     */
    fun confirm(d: Dialog = dialog()) {
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /** Every view under [v], depth first. */
    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Buttons and EditTexts are TextViews too, so their texts appear in the list along with those
     * of plain labels.
     */
    fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
