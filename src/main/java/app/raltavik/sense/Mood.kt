package app.raltavik.sense

/** The owner's mood as read from the average smile probability of a burst. */
enum class Mood { HAPPY, NEUTRAL, LOW }
