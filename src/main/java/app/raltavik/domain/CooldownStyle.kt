package app.raltavik.domain

/** How an action is shown while it cools down. */
enum class CooldownStyle {
    CREATURE_BUSY,
    OBJECT_GONE,
    SOFT,
}
