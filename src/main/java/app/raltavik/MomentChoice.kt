/*
 * Sends the picked choice id for a moment to the repository, then shows a closing reply built from
 * the picked text unless the repository reports it handled the choice itself.
 */
package app.raltavik

import app.raltavik.domain.Moment

internal class MomentChoice(
    private val activity: MainActivity,
    private val moment: Moment,
    private val choice: Moment.Choice,
    private val pickedText: String,
) {
    suspend fun run() {
        // Called before chooseMoment so the baseline comes before anything that call changes.
        activity.markStatBaseline()
        val handledByDedicatedBubble = activity.repo.chooseMoment(moment, choice.id)
        // Если выбор не обработан отдельно — показать закрывающую реплику.
        if (!handledByDedicatedBubble) {
            activity.showClosingReply(activity.ackLineFor(pickedText))
        }
    }
}
