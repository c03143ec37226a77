/*
 * Runs SyncWorker directly on the test thread and checks that it drains the interaction queue
 * filled through prefs. workerParams() gives any worker what WorkManager would pass it, with work
 * executing in place.
 */
package app.raltavik.data

import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.raltavik.ScreensFixture
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Parameters for running a worker directly, the way WorkManager hands them over. */
internal fun workerParams(): WorkerParameters {
    // Runs each task on the calling thread, so doWork and anything it schedules finish before the
    // test asserts.
    val now = Executor { it.run() }
    // A new id, no input data, no tags, no runtime extras, and both counters at 0.
    return WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, now,
        WorkManagerTaskExecutor(now), WorkerFactory.getDefaultWorkerFactory(),
        ProgressUpdater { _, _, _ -> error("unused") }, ForegroundUpdater { _, _, _ -> error("unused") },
    )
}

/** Job 33: the sync worker sends the offline queue and empties it. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    @Test
    fun workerSendsAndEmptiesTheOfflineQueue() = runBlocking {
        val app = ScreensFixture.app
        ScreensFixture.creature("Pip")
        // Timestamps are queued in seconds as a Double: milliseconds divided by 1000.0.
        app.prefs.enqueue("feed", System.currentTimeMillis() / 1000.0)
        app.prefs.enqueue("play", System.currentTimeMillis() / 1000.0)

        val result = SyncWorker(app as Context, workerParams()).doWork()

        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(app.prefs.pendingQueue.isEmpty())
    }
}
