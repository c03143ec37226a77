/*
 * Flow collector that hands each non-null repository event to the activity's handleEvent and drops
 * nulls without acting.
 */
package app.raltavik

import app.raltavik.data.RepoEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RepoEventCollector(private val activity: MainActivity) : FlowCollector<RepoEvent?> {
    override suspend fun emit(value: RepoEvent?) {
        if (value != null) activity.handleEvent(value)
    }
}
