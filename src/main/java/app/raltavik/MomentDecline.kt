package app.raltavik

import app.raltavik.domain.Moment

/** Отклонить момент: choose с ответом "decline". */
internal class MomentDecline(
    private val activity: MainActivity,
    private val moment: Moment,
) {
    suspend fun run() {
        // Decline goes through chooseMoment as a choice id, not a separate call.
        activity.repo.chooseMoment(moment, "decline")
    }
}
