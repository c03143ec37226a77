package app.raltavik

/**
 * Collects Moments and forwards them to [MainActivity.showMoments].
 */
class MomentsObserver(private val activity: MainActivity) {
    suspend fun observe() {
        // Suspends the caller until the flow completes or its coroutine is cancelled.
        activity.repo.moments.collect(activity::showMoments)
    }
}
