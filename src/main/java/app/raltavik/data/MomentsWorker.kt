/*
 * Order matters here. The repository check runs first, and the widget is refreshed from the
 * repository's state whatever the check returned. A false result ends the run as a retry before
 * any notification logic. After that the gates apply in turn: the notifications preference, the
 * first moment not yet marked seen, then the minimum push interval. The push timestamp and the
 * seen mark are written only after notify is called, so the next run moves on to the next unseen
 * moment.
 */
package app.raltavik.data

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.raltavik.RaltavikApp
import app.raltavik.MainActivity
import app.raltavik.R

/**
 * Periodic moments check. Runs the repository's check, refreshes the widget
 * and posts at most one notification for an unseen moment, no more often
 * than every 12 hours, opening the main activity on tap.
 */
class MomentsWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as RaltavikApp
        val repo = app.repository
        val generated = repo.runMomentsCheck()
        // Sync the widget.
        try {
            // Any failure while refreshing the widget is swallowed, so it cannot stop the moments
            // result or the notification.
            PetWidget.refresh(
                applicationContext,
                repo.state.value,
                repo.streakDays.value,
            )
        } catch (_: Throwable) {
        }
        // Retry is returned only when the check reports nothing generated; the widget has already
        // been refreshed on each attempt.
        if (!generated) return Result.retry()

        val prefs = app.prefs
        if (!prefs.notificationsEnabled) return Result.success()
        val fresh = repo.moments.value.firstOrNull { !prefs.momentSeen(it.id) }
            ?: return Result.success()

        val now = System.currentTimeMillis()
        // With the 43,200,000 ms window, a push 10 hours ago (36,000,000 ms) ends the run here
        // without posting.
        if (now - prefs.lastPushAtMs < PUSH_MIN_INTERVAL_MS) return Result.success()

        val name = repo.state.value?.name ?: "Raltavik"
        notify(applicationContext, name, fresh.text)
        // These are recorded even when notify returns early for missing permission.
        prefs.lastPushAtMs = now
        prefs.markMomentSeen(fresh.id)
        return Result.success()
    }

    private fun notify(ctx: Context, title: String, text: String) {
        // Only API 33 and later need the runtime grant, so older devices always pass this check.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) return
        val intent = Intent(ctx, MainActivity::class.java)
        val pending = PendingIntent.getActivity(
            ctx, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(ctx, "moments")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        try {
            // A fixed id makes each new moment replace the previous notification instead of
            // stacking.
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, notification)
        } catch (_: Throwable) {
        }
    }

    companion object {
        private const val NOTIF_ID = 4210
        private const val PUSH_MIN_INTERVAL_MS = 12L * 60 * 60 * 1000
    }
}
