package app.raltavik.data

import app.raltavik.BuildConfig

/**
 * The newest available build as advertised by the server:
 * `versionCode` names the latest release, `apkUrl` is where it is downloaded from,
 * `mandatoryBelow` (optional) is a version code below which an update is forced.
 */
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String,
    /** 0 = never mandatory. A build with versionCode < this must update. */
    val mandatoryBelow: Int,
) {
    /** True when this release is a newer build than the running one (BuildConfig.VERSION_CODE). */
    fun isNewerThanInstalled(): Boolean = versionCode > BuildConfig.VERSION_CODE

    /** True when the running build is old enough that the update is not optional. */
    val isMandatory: Boolean
        get() = mandatoryBelow > 0 && BuildConfig.VERSION_CODE < mandatoryBelow
}
