package app.raltavik.domain

/** The state after applying the drive effect [d]: each drive moves by its
    delta, clamped to 0..100, and wellness (condition) is recomputed from the new drives. */
fun CreatureState.predict(d: Effect): CreatureState {
    fun c(v: Float, delta: Float) = (v + delta).coerceIn(0f, 100f)
    val ne = c(energy, d.energy)
    val nb = c(bond, d.bond)
    val ncu = c(curiosity, d.curiosity)
    val nca = c(calm, d.calm)
    val nh = c(hygiene, d.hygiene)
    return copy(
        energy = ne,
        bond = nb,
        curiosity = ncu,
        calm = nca,
        hygiene = nh,
        condition = (0.28f * ne + 0.24f * nb + 0.2f * nca + 0.18f * nh + 0.1f * ncu).coerceIn(0f, 100f),
    )
}

/** The state after the interaction [type] with the given [outcome], its
    effect scaled by [performance]. A refused or diminished outcome leaves
    the drives unchanged. Resting puts her to sleep; otherwise a sleepy or
    asleep mood turns content. */
fun CreatureState.predict(
    type: InteractionType,
    outcome: InteractionOutcome = predictOutcome(type),
    performance: Float? = null,
): CreatureState {
    val d = type.effect.scaled(performanceFactor(performance))
    // Holding freezes only the drives. Wellness is still recomputed, and the sleep and mood
    // changes below still apply.
    val hold = outcome.refused || outcome.diminished
    fun c(v: Float, delta: Float) = if (hold) v else (v + delta).coerceIn(0f, 100f)
    val ne = c(energy, d.energy)
    val nb = c(bond, d.bond)
    val ncu = c(curiosity, d.curiosity)
    val nca = c(calm, d.calm)
    val nh = c(hygiene, d.hygiene)
    val wellness = (0.28f * ne + 0.24f * nb + 0.2f * nca + 0.18f * nh + 0.1f * ncu).coerceIn(0f, 100f)
    // Every type except REST clears `asleep`, even when she was already asleep.
    val asleep = when (type) {
        InteractionType.REST -> true
        else -> false
    }
    val newMood = when (type) {
        InteractionType.REST -> "asleep"
        else -> if (mood == "asleep" || mood == "sleepy") "content" else mood
    }
    return copy(
        energy = ne,
        bond = nb,
        curiosity = ncu,
        calm = nca,
        hygiene = nh,
        condition = wellness,
        sleeping = asleep,
        mood = newMood,
    )
}
