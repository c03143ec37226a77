package app.raltavik.domain

/**
 * Effet d'UNE interaction, sur 5 axes.
 */
data class Effect(
    val energy: Float = 0f,
    val bond: Float = 0f,
    val curiosity: Float = 0f,
    val calm: Float = 0f,
    val hygiene: Float = 0f
) {
    // Seules les valeurs positives sont mises à l'échelle ; les négatives restent inchangées.
    fun scaled(f: Float) = Effect(
        if (energy > 0) energy * f else energy,
        if (bond > 0) bond * f else bond,
        if (curiosity > 0) curiosity * f else curiosity,
        if (calm > 0) calm * f else calm,
        if (hygiene > 0) hygiene * f else hygiene
    )
}
