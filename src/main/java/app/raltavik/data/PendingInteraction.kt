package app.raltavik.data

/**
 * A queued play wire with its own client timestamp and an optional
 * performance value.
 */
data class PendingInteraction(
    val wire: String,
    val clientTs: Double,
    val performance: Float? = null,
)
