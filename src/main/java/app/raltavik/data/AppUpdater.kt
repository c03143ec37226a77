/*
 * Drives a self-update: downloadAndInstall enqueues the APK with the system DownloadManager and
 * records its id and version code in Prefs. resumeInstallIfReady later checks that pair and opens
 * the installer once the download has succeeded. openInstaller then hands the file to the package
 * installer. The id/version pair is shared state: -1 and 0 mean nothing is tracked, and every path
 * that finishes, fails or abandons a download resets both fields together. queryStatus is the only
 * source of download status and maps any lookup problem to STATUS_FAILED.
 */
package app.raltavik.data

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.raltavik.BuildConfig
import app.raltavik.R

/**
 * Downloads the APK via the system [DownloadManager] and hands it to the package
 * installer — the standard sideload-update flow.
 *
 * The current download is tracked by the DownloadManager id plus the version code it
 * was fetched for (in [Prefs]); this is what makes the flow resumable: a download
 * finished while the app was closed can still be installed later
 * ([resumeInstallIfReady]), and a re-tap while one is in flight is a no-op instead of
 * restarting it.
 *
 * On API 26+ the "install unknown apps" permission for this app is requested lazily,
 * through system settings, whenever we're about to open the installer.
 */
object AppUpdater {

    /** Starts the download of [v], or reuses a running or finished download of it. */
    fun downloadAndInstall(ctx: Context, prefs: Prefs, v: AppVersion) {
        // Without a DownloadManager service the tap does nothing at all: no toast and no change to
        // the tracked download.
        val dm = ContextCompat.getSystemService(ctx, DownloadManager::class.java) ?: return

        // Already fetching this exact version → just show progress; don't start twice.
        if (prefs.updateDownloadVersionCode == v.versionCode && prefs.updateDownloadId >= 0) {
            // Only running, paused and successful downloads are reused; any other status, pending
            // or failed included, falls through and enqueues a new download.
            when (queryStatus(dm, prefs.updateDownloadId)) {
                DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED -> {
                    Toast.makeText(ctx, R.string.update_already_downloading, Toast.LENGTH_SHORT).show()
                    return
                }
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Finished earlier (e.g. a previous tap) → go straight to install.
                    openInstaller(ctx, dm, prefs.updateDownloadId, prefs)
                    return
                }
            }
        }

        // Fresh download — drop whatever stale id we were tracking.
        prefs.updateDownloadId = -1L
        prefs.updateDownloadVersionCode = 0

        // Tracking is cleared before enqueuing, so if enqueue throws, no id from an older download
        // is left behind for resumeInstallIfReady.
        val req = DownloadManager.Request(Uri.parse(v.apkUrl))
            .setTitle(ctx.getString(R.string.update_download_title, v.versionName))
            .setDescription(ctx.getString(R.string.update_download_desc))
            .setMimeType("application/vnd.android.package-archive")
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setAllowedOverMetered(true)
            // App-specific Downloads dir, file named after the version.
            .setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, apkFilename(v))

        // The id and version code are written together; resumeInstallIfReady ignores the record
        // unless the id is non-negative and the code is positive.
        val id = dm.enqueue(req)
        prefs.updateDownloadId = id
        prefs.updateDownloadVersionCode = v.versionCode
        Toast.makeText(ctx, R.string.update_download_desc, Toast.LENGTH_SHORT).show()
    }

    /**
     * If the tracked download has finished, open the installer now; stop tracking a
     * download that's not newer than what's currently installed (already applied) or
     * that failed. No-op while the download is still in flight.
     */
    fun resumeInstallIfReady(ctx: Context, prefs: Prefs) {
        val id = prefs.updateDownloadId
        val vcode = prefs.updateDownloadVersionCode
        // -1 and 0 are the values every reset writes, so either one means nothing is being
        // tracked.
        if (id < 0 || vcode <= 0) return

        // Record for a build not newer than the installed one → nothing to do,
        // clear it so it can't re-trigger.
        if (vcode <= BuildConfig.VERSION_CODE) {
            // Example: with VERSION_CODE 12, a tracked code of 12 or lower means that build is
            // already installed.
            prefs.updateDownloadId = -1L
            prefs.updateDownloadVersionCode = 0
            return
        }
        val dm = ContextCompat.getSystemService(ctx, DownloadManager::class.java) ?: run {
            prefs.updateDownloadId = -1L
            prefs.updateDownloadVersionCode = 0
            return
        }
        // A download removed from DownloadManager reads as STATUS_FAILED here, so it is untracked
        // and the failure toast is shown.
        when (queryStatus(dm, id)) {
            DownloadManager.STATUS_SUCCESSFUL -> openInstaller(ctx, dm, id, prefs)
            DownloadManager.STATUS_FAILED -> {
                prefs.updateDownloadId = -1L
                prefs.updateDownloadVersionCode = 0
                Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            }
            // Any other status → still fetching; keep tracking it.
        }
    }

    /** Remember [v] as dismissed by the user. */
    fun dismissUpdate(prefs: Prefs, v: AppVersion) {
        prefs.updateDismissedVersionCode = v.versionCode
    }

    /**
     * A blank versionName falls back to a fixed name: "1.4.0" gives raltavik-1.4.0.apk and ""
     * gives raltavik-latest.apk.
     */
    private fun apkFilename(v: AppVersion): String =
        "raltavik-${v.versionName.ifBlank { "latest" }}.apk"

    /**
     * Reads the status column for one id and returns STATUS_FAILED when the cursor is null or
     * empty or when the query throws, so callers never see an exception.
     */
    private fun queryStatus(dm: DownloadManager, id: Long): Int {
        val q = DownloadManager.Query().setFilterById(id)
        return runCatching {
            dm.query(q)?.use { c -> if (c.moveToFirst()) c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else DownloadManager.STATUS_FAILED }
                ?: DownloadManager.STATUS_FAILED
        }.getOrDefault(DownloadManager.STATUS_FAILED)
    }

    private fun openInstaller(ctx: Context, dm: DownloadManager, id: Long, prefs: Prefs) {
        // API 26+ gate: without the per-app install permission, the package installer
        // refuses the APK — so ask for it first and bail, keeping the download tracked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !ctx.packageManager.canRequestPackageInstalls()
        ) {
            Toast.makeText(ctx, R.string.update_install_perm_needed, Toast.LENGTH_LONG).show()
            // The package: URI opens the settings page for this app only; NEW_TASK is needed
            // because ctx need not be an Activity, and a failed launch is swallowed.
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                .setData(Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { ctx.startActivity(intent) }
            return
        }
        // A null URI means the file is gone, so tracking is dropped and the next tap starts a
        // fresh download.
        val uri = dm.getUriForDownloadedFile(id) ?: run {
            prefs.updateDownloadId = -1L
            prefs.updateDownloadVersionCode = 0
            Toast.makeText(ctx, R.string.update_install_missing, Toast.LENGTH_SHORT).show()
            return
        }
        // Tracking is cleared before launching, so if startActivity fails only the toast reports
        // it, and a later tap re-downloads instead of reinstalling.
        prefs.updateDownloadId = -1L
        prefs.updateDownloadVersionCode = 0
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the DownloadManager content URI.
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        runCatching { ctx.startActivity(install) }
            .onFailure { Toast.makeText(ctx, R.string.update_install_failed, Toast.LENGTH_SHORT).show() }
    }

    /** Update throttle interval (6h). */
    const val UPDATE_THROTTLE_MS: Long = 6 * 60 * 60 * 1000L
}
