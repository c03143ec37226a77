/*
 * Shows an achievement banner for each non-empty batch of newly earned items from the repository.
 */
package app.raltavik

internal class NewlyEarnedObserver(private val activity: MainActivity) {
    suspend fun observe() {
        activity.repo.newlyEarned.collect { earned ->
            if (earned.isNotEmpty()) activity.showAchievementBanner(earned)
        }
    }
}
