package app.raltavik.data

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.raltavik.RaltavikApp

/**
 * Background worker that runs the repository sync.
 * Succeeds when the sync reports success, otherwise asks WorkManager to retry.
 */
class SyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        // Throws ClassCastException unless the application class is RaltavikApp.
        val app = applicationContext as RaltavikApp
        val repo = app.repository
        val ok = repo.runSync()
        // A false result returns retry, so WorkManager runs this worker again later.
        return if (ok) Result.success() else Result.retry()
    }
}
