/*
 * Creates the app-wide components once per process and exposes them as properties that screens
 * reach by casting application. One Prefs instance and one ApiClient are shared between the two
 * repositories and the engines. Prefs must be built first because everything else takes it.
 * Startup also registers the moments notification channel and enqueues a periodic background
 * check.
 */
package app.raltavik

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.work.Configuration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.raltavik.data.ApiClient
import app.raltavik.data.CatalogRepository
import app.raltavik.data.CreatureRepository
import app.raltavik.data.MomentsWorker
import app.raltavik.data.Prefs
import app.raltavik.data.SoundEngine
import app.raltavik.sense.CameraSense
import app.raltavik.sense.HapticEngine
import app.raltavik.sense.SensorInteractionEngine
import java.util.concurrent.TimeUnit

class RaltavikApp : Application(), Configuration.Provider {
    /**
     * Only onCreate assigns these properties. Reading any of them before Application.onCreate has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: Prefs private set
    lateinit var repository: CreatureRepository private set
    lateinit var catalog: CatalogRepository private set
    lateinit var sound: SoundEngine private set
    lateinit var sense: CameraSense private set
    lateinit var sensors: SensorInteractionEngine private set
    lateinit var haptics: HapticEngine private set

    /** WorkManager initializes itself on demand with this, also where the manifest's initializer doesn't run. */
    override val workManagerConfiguration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        prefs = Prefs(this)
        // Both repositories share this single client, which is built from the same Prefs.
        val api = ApiClient(prefs)
        repository = CreatureRepository(this, prefs, api)
        catalog = CatalogRepository(this, prefs, api)
        // This is called once here, before any activity can read the catalog.
        catalog.loadCached()
        sound = SoundEngine(this, prefs)
        sense = CameraSense(this, prefs)
        sensors = SensorInteractionEngine(this, prefs)
        haptics = HapticEngine(this, prefs)
        createChannels()
        scheduleMomentsCheck()
    }

    private fun createChannels() {
        // Notification channels exist only from API 26. Registering an id that already exists does
        // not add a duplicate channel, so running this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_MOMENTS,
                getString(R.string.channel_moments_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply { description = getString(R.string.channel_moments_desc) }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
        }
    }

    private fun scheduleMomentsCheck() {
        // The worker runs about every 3 hours, and only while a network connection is available.
        val req = PeriodicWorkRequestBuilder<MomentsWorker>(3, TimeUnit.HOURS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // onCreate runs at every process start. KEEP leaves already-scheduled work and its timer
        // alone instead of replacing it each time.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "raltavik-moments", ExistingPeriodicWorkPolicy.KEEP, req
        )
    }

    /**
     * Any notification meant for this channel must be posted with this same id.
     */
    companion object { const val CHANNEL_MOMENTS = "moments" }
}
