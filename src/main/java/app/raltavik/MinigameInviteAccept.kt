/*
 * Accepts a minigame invitation for the given moment by passing it to the activity's repository.
 */
package app.raltavik

import app.raltavik.domain.Moment

/** Принять приглашение в мини-игру. */
internal class MinigameInviteAccept(
    private val activity: MainActivity,
    private val moment: Moment,
) {
    suspend fun run() {
        activity.repo.acceptMinigameInvite(moment)
    }
}
