/*
 * Calls MomentsWorker.doWork directly with hand-built parameters after signing up a creature. It
 * then checks the single notification it posts: its title, its text, the activity it opens and the
 * seen mark in prefs.
 */
package app.raltavik.data

import android.Manifest
import android.app.NotificationManager
import androidx.work.ListenableWorker
import app.raltavik.MainActivity
import app.raltavik.ScreensFixture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 32: the periodic check posts the creature's new moment as a notification that opens the app. */
@RunWith(RobolectricTestRunner::class)
class MomentsWorkerTest {
    @Test
    fun newMomentIsNotifiedAndItsTapOpensTheMainScreen() = runBlocking {
        val app = ScreensFixture.app
        // Granted up front so the worker is allowed to post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ScreensFixture.creature("Pip")

        // The worker runs on the test thread, and its Result is compared by value.
        assertEquals(ListenableWorker.Result.success(), MomentsWorker(app, workerParams()).doWork())

        // The newest moment comes first, and that is the one notified.
        val moment = app.repository.moments.value.first()
        // single() fails if the worker posted no notification or more than one.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Pip", shadowOf(posted).contentTitle)
        assertEquals(moment.text, shadowOf(posted).contentText)
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
        // The worker also marks the notified moment as seen in prefs.
        assertTrue(app.prefs.momentSeen(moment.id))
    }
}
