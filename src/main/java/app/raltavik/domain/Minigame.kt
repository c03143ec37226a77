/*
 * Lists the minigames, pairing each wire key with a name resource and an objective resource.
 * fromWire maps an incoming key back to its constant and returns null for an unknown or null key.
 */
package app.raltavik.domain

import app.raltavik.R

/** The six minigames. Wire keys are snake_case. */
enum class Minigame(val wire: String, val displayNameRes: Int, val objectiveRes: Int) {
    HIDE_SEEK("hide_seek", R.string.mg_name_hide_seek, R.string.mg_obj_hide_seek),
    RHYTHM_ECHO("rhythm_echo", R.string.mg_name_rhythm_echo, R.string.mg_obj_rhythm_echo),
    CATCH_LIGHT("catch_light", R.string.mg_name_catch_light, R.string.mg_obj_catch_light),
    MIRROR_MOVE("mirror_move", R.string.mg_name_mirror_move, R.string.mg_obj_mirror_move),
    SKY_TRACE("sky_trace", R.string.mg_name_sky_trace, R.string.mg_obj_sky_trace),
    QUICK_TAP("quick_tap", R.string.mg_name_quick_tap, R.string.mg_obj_quick_tap);

    companion object {
        /**
         * The match is exact and case-sensitive, so "Quick_Tap" returns null.
         */
        fun fromWire(w: String?): Minigame? = entries.firstOrNull { it.wire == w }
    }
}
