package app.raltavik.sense

/** What the last camera bursts saw: nothing of the frames themselves, only these numbers. */
data class SenseSnapshot(
    val presence: Boolean = false,
    /** Set when a face appears after none; cleared by [CameraSense.consumeArrival]. */
    val presenceJustArrived: Boolean = false,
    /** Hours since the owner was last seen; 0 while present or not yet timed. */
    val absentHours: Float = 0f,
    val mood: Mood = Mood.NEUTRAL,
    /** Set on a luma jump between frames; cleared by [CameraSense.consumeMotion]. */
    val motion: Boolean = false,
)
