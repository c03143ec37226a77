package app.raltavik.data

import app.raltavik.domain.InteractionOutcome
import app.raltavik.domain.InteractionType

/**
 * Repository-seam event: the facts the repository emits over a stream.
 */
sealed interface RepoEvent {
    /** Offline. */
    data object Offline : RepoEvent

    /** The interaction was deflected. */
    data object Deflected : RepoEvent

    /** Credentials rejected. */
    data object Unauthorized : RepoEvent

    /** Rate limited; retry after the given delay. */
    data class RateLimited(
        val retryAfterMs: Long,
    ) : RepoEvent

    /** A new settled form. */
    data class Settled(
        val form: String,
    ) : RepoEvent

    /** A text message. */
    data class Message(
        val text: String,
    ) : RepoEvent

    /** An interaction and its outcome. */
    data class Interacted(
        val type: InteractionType,
        val outcome: InteractionOutcome = InteractionOutcome.APPLIED_DEFAULT,
    ) : RepoEvent
}
