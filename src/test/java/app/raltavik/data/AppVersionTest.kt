/*
 * Checks update offers against the build that is running, taking the installed version from
 * BuildConfig.VERSION_CODE. It covers the newer and mandatory rules of AppVersion, and the cleanup
 * of a stale tracked download at start-up.
 */
package app.raltavik.data

import android.app.Application
import android.content.Context
import app.raltavik.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppVersionTest {
    private val installed = BuildConfig.VERSION_CODE
    /**
     * Builds a release with the given version code and mandatory threshold; the other fields are
     * fixed fillers that the checks do not read.
     */
    private fun v(code: Int, mandatoryBelow: Int = 0) = AppVersion(code, "x", "http://apk", "", mandatoryBelow)

    @Test
    fun onlyANewerBuildIsOfferedAndMandatoryOnlyAboveTheInstalledOne() {
        assertTrue(v(installed + 1).isNewerThanInstalled())
        assertFalse(v(installed).isNewerThanInstalled())
        // The version is mandatory when the installed code is below mandatoryBelow: a threshold of
        // installed + 1 makes it mandatory, and a threshold of exactly installed does not.
        assertTrue(v(installed + 1, mandatoryBelow = installed + 1).isMandatory)
        assertFalse(v(installed + 1, mandatoryBelow = installed).isMandatory)
        // A mandatoryBelow of 0 is never above an installed code, so the default is never
        // mandatory.
        assertFalse(v(installed + 1).isMandatory)
    }

    @Test
    fun aTrackedDownloadNoNewerThanTheInstalledBuildIsDropped() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        val prefs = Prefs(ctx)
        prefs.updateDownloadId = 7L
        // A download of the very build that is already running, so it can never be an upgrade.
        prefs.updateDownloadVersionCode = installed
        AppUpdater.resumeInstallIfReady(ctx, prefs)
        // Both tracking fields are reset, the id to -1 and the version code to 0.
        assertEquals(-1L, prefs.updateDownloadId)
        assertEquals(0, prefs.updateDownloadVersionCode)
    }
}
