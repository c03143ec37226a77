package app.raltavik

/**
 * Обновить активное действие; ошибки глушатся.
 */
internal class ProgressTickStep(private val activity: MainActivity) {
    suspend fun run() {
        // runCatching also catches CancellationException, so a cancelled refresh ends silently
        // too.
        runCatching { activity.repo.refreshActiveAction() }
    }
}
