package app.raltavik.domain

/**
 * Kinds of co-played loops. [wire] is the name used on the wire;
 * [minTurns] and [maxTurns] bound the number of turns of one loop.
 */
enum class LoopKind(val wire: String, val minTurns: Int, val maxTurns: Int) {
    /**
     * LoopSession uses minTurns as its default target, so by default fetch ends after 3 turns.
     */
    PEEKABOO("peekaboo", minTurns = 3, maxTurns = 3),
    FETCH("fetch", minTurns = 3, maxTurns = 5),
    COPY_RHYTHM("copy_rhythm", minTurns = 1, maxTurns = 1),
    HIDE_SEEK("hide_seek", minTurns = 1, maxTurns = 1);

    companion object {
        /**
         * An unknown wire name gives null rather than a default kind.
         */
        fun forWire(wire: String): LoopKind? = entries.firstOrNull { it.wire == wire }

        /** Loop started by a request type, or `null` if that request has no loop. */
        fun forRequest(requestType: String?): LoopKind? = when (requestType) {
            "yarn" -> FETCH
            "lets_play" -> PEEKABOO
            else -> null
        }
    }
}
