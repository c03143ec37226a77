package app.raltavik

/**
 * Passes the nullable won flag, null included, to onMinigameOverlayClosed.
 */
internal class MinigameOverlayClosedReference(
    private val receiver: MainActivity
) : (Boolean?) -> Unit {
    override fun invoke(won: Boolean?): Unit = receiver.onMinigameOverlayClosed(won)
}
