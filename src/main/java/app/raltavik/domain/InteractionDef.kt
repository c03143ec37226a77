package app.raltavik.domain

/**
 * A data-only value object describing one interaction: where it is triggered from, what it
 * changes ([effect], [personality], [sets]) and how it is presented (motion, sound, objects).
 *
 * [sensor] / [requiresPermission] / [objectArt] / [dropTarget] are optional and default to null;
 * only the interactions that need them set them.
 */
data class InteractionDef(
    val wire: String,
    val labelKey: String,
    val emoji: String,
    val surface: String,                 // "grid" | "gesture" | "sensor" | "object"
    val gesture: String?,
    val cooldownMs: Long,
    val effect: Effect,
    val personality: Map<String, Float>, // personality trait deltas
    val sets: Map<String, Boolean>,      // state flags this sets
    val durationMs: Long?,
    val onCompleteRewards: Effect?,      // null if none
    val durationCompatible: Boolean,
    val motion: String,                  // animation id
    val sfx: String,
    val sceneObject: String?,
    val minVersion: Int?,
    val season: String?,
    val sensor: String? = null,
    val requiresPermission: String? = null,
    val objectArt: String? = null,
    val dropTarget: String? = null,
    val physics: String = "none",
    val consumable: Boolean = false,
    val persistsInHabitat: Boolean = false,
) {
    /** Shown as a button in the grid ("grid"). */
    val isGrid: Boolean get() = surface == "grid"
    /** Triggered by a gesture ("gesture"). */
    val isGesture: Boolean get() = surface == "gesture"
    /** Triggered by a sensor ("sensor"). */
    val isSensor: Boolean get() = surface == "sensor"
    /** Dropped into the habitat as an object ("object"). */
    val isObject: Boolean get() = surface == "object"
    /** This interaction as an [InteractionType], looked up by its wire name; null when unmapped. */
    val type: InteractionType? get() = InteractionType.byWire(wire)
}
