package app.raltavik

/**
 * Collects the covered signal. When covered while in focus mode, it exits
 * focus mode; outside focus the flag is ignored.
 */
class CoveredObserver(private val activity: MainActivity) {
    suspend fun observe() {
        activity.sensors.covered.collect {
            // A covered value outside focus mode is dropped, not remembered for later.
            if (it && activity.inFocus) activity.exitFocusMode()
        }
    }
}
