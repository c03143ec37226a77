package app.raltavik.domain

/**
 * The interactions the app names in code (one `R.array.react_<wire>` each). The wire is the
 * lower-case name; effect, cooldown and surface come from the catalog entry of the same wire
 * ([InteractionCatalog.applyJson] calls [hydrate]).
 */
enum class InteractionType {
    FEED, PLAY, TALK, REST, SING, SUNLIGHT, SOOTHE, PRAISE, EXPLORE,
    WAKE, TICKLE, OBSERVE, GIFT, DANCE, CLEAN, CARESS, ANNOY, STUDY;

    val wire: String = name.lowercase()

    var effect: Effect = Effect()
        private set
    var consumable: Boolean = false
        private set
    var cooldownMs: Long = 0L
        private set
    /** Triggered by a gesture only (catalog surface "gesture"). */
    var gestureOnly: Boolean = false
        private set
    /** A habitat object (catalog surface "object"). */
    var isObject: Boolean = false
        private set

    /** Takes the values of the catalog entry [def] for this wire. */
    fun hydrate(def: InteractionDef) {
        effect = def.effect
        consumable = def.consumable
        cooldownMs = def.cooldownMs
        gestureOnly = def.isGesture
        isObject = def.isObject
    }

    companion object {
        /** The type for [wire], or null when the wire has no enum value. */
        fun byWire(wire: String?): InteractionType? = values().firstOrNull { it.wire == wire }
    }
}
