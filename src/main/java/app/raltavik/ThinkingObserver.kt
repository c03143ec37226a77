/*
 * Passes every value emitted by the repository's thinking flow to onThinking, without any
 * filtering.
 */
package app.raltavik

internal class ThinkingObserver(private val activity: MainActivity) {
    suspend fun observe() {
        activity.repo.thinking.collect { activity.onThinking(it) }
    }
}
