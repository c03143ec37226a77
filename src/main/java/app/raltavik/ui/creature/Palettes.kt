/*
 * Maps species keys to their glow color. of falls back to the aura_dragon palette for any unknown
 * key, and getValue cannot fail because that key is always in the map.
 */
package app.raltavik.ui.creature

/**
 * Палитры видов; для неизвестного вида берётся палитра aura_dragon.
 */
object Palettes {
    data class Palette(val glow: Int)

    private val map = mapOf(
        "cyber_corgi"   to Palette(glow = 0xFFFFC46B.toInt()),
        "neon_axolotl"  to Palette(glow = 0xFFFF9AD5.toInt()),
        "aura_dragon"   to Palette(glow = 0xFF8FE3FF.toInt()),
        "glitch_kitten" to Palette(glow = 0xFFC7A0FF.toInt()),
        "prism_pony"    to Palette(glow = 0xFFB0E0FF.toInt()),
    )

    fun of(form: String): Palette = map[form] ?: map.getValue("aura_dragon")
}
