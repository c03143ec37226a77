package app.raltavik.data

import app.raltavik.domain.PersonalitySeed

/** Personality vector of each form, in axis order (curious, calm, social, active, bold). */
val FORMS: Map<String, FloatArray> = mapOf(
    "aura_dragon" to floatArrayOf(0.80f, 0.35f, 0.30f, 0.80f, 0.85f),
    "cyber_corgi" to floatArrayOf(0.55f, 0.30f, 0.85f, 0.85f, 0.55f),
    "glitch_kitten" to floatArrayOf(0.85f, 0.45f, 0.55f, 0.60f, 0.60f),
    "neon_axolotl" to floatArrayOf(0.45f, 0.85f, 0.60f, 0.25f, 0.30f),
    "prism_pony" to floatArrayOf(0.55f, 0.70f, 0.75f, 0.45f, 0.40f),
)

fun seedForForm(form: String): Map<String, Float> {
    // An unknown form name falls back to the aura_dragon vector, so this never returns an empty
    // map.
    val v = FORMS[form] ?: FORMS.getValue("aura_dragon")
    // Pairs axes with vector entries by position, so PersonalitySeed.axes must list the axes in
    // the same order as the FORMS vectors.
    return PersonalitySeed.axes.mapIndexed { i, axis -> axis to v[i] }.toMap()
}

/** Maps a personality vector to the closest form (squared distance; ties keep the earlier form). */
fun nearestForm(p: Map<String, Float>): String {
    // A missing axis counts as a neutral 0.5.
    val v = floatArrayOf(
        p["curious"] ?: 0.5f, p["calm"] ?: 0.5f, p["social"] ?: 0.5f,
        p["active"] ?: 0.5f, p["bold"] ?: 0.5f,
    )
    // FORMS is never empty, so the !! cannot throw.
    return FORMS.minByOrNull { (_, ref) -> ref.indices.sumOf { (v[it] - ref[it]).let { d -> (d * d).toDouble() } } }!!.key
}
