/*
 * Supplies an interrupt entry on demand; each invoke call takes a fresh timestamp.
 */
package app.raltavik.data

/** Builds the pending "interrupt_action" entry, stamped with the current time in seconds. */
internal class InterruptStudyEntry(private val clientActionId: String, private val reason: String) :
    () -> PendingActionEntry {
    override fun invoke(): PendingActionEntry {
        // Type and topic are null and remember is false; 1500 ms becomes 1.5 seconds.
        return PendingActionEntry(
            "interrupt_action",
            null,
            null,
            false,
            clientActionId,
            System.currentTimeMillis() / 1000.0,
            reason,
        )
    }
}
