/*
 * Accepts a chat invitation for the given moment by passing it to the activity's repository.
 */
package app.raltavik

import app.raltavik.domain.Moment

/** Принять приглашение пообщаться. */
internal class ChatInviteAccept(
    private val activity: MainActivity,
    private val moment: Moment,
) {
    suspend fun run() {
        activity.repo.acceptChatInvite(moment)
    }
}
