package app.raltavik.domain

import kotlin.collections.ArrayDeque

/** Sliding window of event times: overwhelmed once more than [threshold] events land
 *  inside [windowMs]. Pure state — call record(now) per event; clear() drops all events. */
class OverwhelmWindow(private val windowMs: Long = 10_000, private val threshold: Int = 5) {
    private val recent = ArrayDeque<Long>()

    /** true when this event pushes the count inside the window over the threshold. */
    fun record(now: Long): Boolean {
        recent.addLast(now)
        // Only the front is pruned, so times must not decrease. An event exactly windowMs old is
        // kept.
        while (recent.isNotEmpty() && now - recent.first() > windowMs) recent.removeFirst()
        // With the defaults, the sixth event within 10 seconds returns true.
        return recent.size > threshold
    }

    fun clear() = recent.clear()

    val size: Int
        get() = recent.size
}
