package app.raltavik.data

/**
 * Signals that a chat turn was rate limited. Carries the reason and the suggested
 * retry delay so callers can report it and back off.
 */
class ChatRateLimitedException(val reason: String, val retryAfterMs: Long) :
    RuntimeException("Chat rate limited: $reason (retry in ${retryAfterMs}ms)")
