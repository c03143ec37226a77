package app.raltavik

/**
 * Collects repository events.
 */
class EventsObserver(private val activity: MainActivity) {
    suspend fun observe() {
        // Suspends until the flow ends or the caller is cancelled; one RepoEventCollector per call.
        activity.repo.events.collect(RepoEventCollector(activity))
    }
}
