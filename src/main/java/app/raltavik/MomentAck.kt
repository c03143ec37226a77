/*
 * Acknowledges the given moment through the activity's repository, suspending until that call
 * returns.
 */
package app.raltavik

import app.raltavik.domain.Moment

/** Подтвердить момент. */
internal class MomentAck(
    private val activity: MainActivity,
    private val moment: Moment,
) {
    suspend fun run() {
        activity.repo.ackMoment(moment)
    }
}
