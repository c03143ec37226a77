package app.raltavik

/** Прервать текущую учебу и начать новую по теме newTopic. */
internal class StudyConflictInterrupt(
    private val activity: MainActivity,
    private val newClientActionId: String,
    private val reason: String,
    private val newTopic: String,
) {
    suspend fun run() {
        // The interrupt completes first; if it throws, the new study never starts.
        activity.repo.interruptStudy(newClientActionId, reason)
        activity.startStudyFlow(newTopic)
    }
}
