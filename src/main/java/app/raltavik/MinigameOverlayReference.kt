package app.raltavik

/**
 * Passes the nullable closed flag, null included, to onMinigameOverlayClosed.
 */
internal class MinigameOverlayReference(
    private val receiver: MainActivity
) : (Boolean?) -> Unit {
    override fun invoke(closed: Boolean?): Unit = receiver.onMinigameOverlayClosed(closed)
}
