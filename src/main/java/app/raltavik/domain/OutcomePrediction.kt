package app.raltavik.domain

// Thresholds for the sated check on a stat.
private const val SATED_RESET = 75f
private const val NEED_FULL = 100f
private const val NEED_FULL_TOLERANCE = 0.5f

/**
 * Client-side optimistic prediction of the outcome of one interaction.
 * Marks a full primary stat as sated in [satedSeen] and clears the mark
 * once the stat has dropped back to the reset level.
 */
fun CreatureState.predictOutcome(type: InteractionType): InteractionOutcome {
    // PLAY reaches the tired check only when it has a positive effect. Otherwise it returns
    // applied here.
    val stat = type.primaryStat() ?: return InteractionOutcome.APPLIED_DEFAULT

    // Too tired or too restless to play.
    if (type == InteractionType.PLAY && (energy < 15f || calm < 15f)) {
        // Returns before the sated check, so a refusal leaves `satedSeen` untouched.
        return InteractionOutcome(
            outcome = InteractionOutcome.REFUSED,
            reactionKey = InteractionOutcome.KEY_REFUSE_TIRED,
            refused = true,
            suggest = if (energy < 15f) "rest" else "soothe",
        )
    }

    val cur = statOf(stat).coerceAtMost(NEED_FULL)
    if (cur <= SATED_RESET && satedSeen[stat] != null) {
        satedSeen.remove(stat)
    }
    // Full means 99.5 or more. Sated is reported once per fill: the mark then makes later calls
    // return applied until the stat falls to 75 or below.
    if (cur >= NEED_FULL - NEED_FULL_TOLERANCE && satedSeen[stat] == null) {
        satedSeen[stat] = System.currentTimeMillis().toString()
        return InteractionOutcome(
            outcome = InteractionOutcome.DIMINISHED,
            reactionKey = InteractionOutcome.KEY_SATED,
        )
    }
    return InteractionOutcome.APPLIED_DEFAULT
}

/** The single stat this interaction's effect emphasizes most, for the sated check. */
fun InteractionType.primaryStat(): String? {
    var best: Pair<String, Float>? = null
    for ((name, value) in listOf(
        "energy" to effect.energy,
        "bond" to effect.bond,
        "curiosity" to effect.curiosity,
        "calm" to effect.calm,
        "hygiene" to effect.hygiene,
    )) {
        // Only strictly positive effects count, and on a tie the earlier stat in this list wins.
        // With no positive effect the result is null.
        if (value > (best?.second ?: 0f)) best = name to value
    }
    return best?.first
}

/**
 * An unknown name reads 0, which is below the reset level, so it never reports sated.
 */
fun CreatureState.statOf(name: String): Float = when (name) {
    "energy" -> energy
    "bond" -> bond
    "curiosity" -> curiosity
    "calm" -> calm
    "hygiene" -> hygiene
    else -> 0f
}
