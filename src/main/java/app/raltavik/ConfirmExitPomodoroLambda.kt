package app.raltavik

import kotlinx.coroutines.CoroutineScope

internal class ConfirmExitPomodoroLambda(
    private val activity: MainActivity,
    private val cid: String
) {
    /**
     * Interrupts the study session for cid with reason "user_cancel".
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any failure while interrupting the study session is ignored.
        runCatching { activity.repo.interruptStudy(cid, "user_cancel") }
    }
}
