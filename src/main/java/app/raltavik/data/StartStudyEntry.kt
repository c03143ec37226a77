package app.raltavik.data

/** Builds the pending "start_action" entry, stamped with the current time in seconds. */
internal class StartStudyEntry(
    private val type: String?,
    private val topic: String?,
    private val remember: Boolean,
    private val clientActionId: String,
) : () -> PendingActionEntry {
    override fun invoke(): PendingActionEntry {
        val t = type
        val top = topic
        val rem = remember
        val id = clientActionId
        return PendingActionEntry(
            "start_action",
            t,
            top,
            rem,
            id,
            System.currentTimeMillis() / 1000.0,
        )
    }
}
