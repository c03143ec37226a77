package app.raltavik

/**
 * Collects the environment snapshot and forwards it to [MainActivity.onSense].
 */
class SenseObserver(private val activity: MainActivity) {
    suspend fun observe() {
        // Each snapshot reaches onSense in emission order, on the collecting coroutine.
        activity.sense.snapshot.collect(activity::onSense)
    }
}
