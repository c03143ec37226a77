/*
 * Collects the repository's state and passes each non-null value to the activity's bind, skipping
 * nulls.
 */
package app.raltavik

internal class CreatureStateObserver(private val activity: MainActivity) {
    suspend fun observe() {
        activity.repo.state.collect { state ->
            if (state != null) activity.bind(state)
        }
    }
}
