/*
 * Captures the start-action arguments and builds the entry later; the time is read at invoke, not
 * at construction.
 */
package app.raltavik.data

/** Builds the pending "start_action" entry, stamped with the current time in seconds. */
internal class StartStudyEntry(
    private val type: String?,
    private val topic: String?,
    private val remember: Boolean,
    private val clientActionId: String,
) : () -> PendingActionEntry {
    override fun invoke(): PendingActionEntry {
        // The time is in fractional seconds: 2500 ms since the epoch gives 2.5.
        return PendingActionEntry(
            "start_action",
            type,
            topic,
            remember,
            clientActionId,
            System.currentTimeMillis() / 1000.0,
        )
    }
}
