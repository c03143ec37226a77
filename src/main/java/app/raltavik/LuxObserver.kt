package app.raltavik

/**
 * Collects ambient light and forwards it to [MainActivity.onLux].
 */
class LuxObserver(private val activity: MainActivity) {
    suspend fun observe() {
        // Suspends until cancelled or completed; every lux value is forwarded in order.
        activity.sensors.lux.collect(activity::onLux)
    }
}
