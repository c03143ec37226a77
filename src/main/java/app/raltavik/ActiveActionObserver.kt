package app.raltavik

/**
 * Collects the active action and forwards it to
 * [MainActivity.onActiveActionChanged].
 */
class ActiveActionObserver(private val activity: MainActivity) {
    suspend fun observe() {
        // Each emitted action, as received, is passed on in emission order.
        activity.repo.activeAction.collect { activity.onActiveActionChanged(it) }
    }
}
