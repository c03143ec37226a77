package app.raltavik.domain

/**
 * Superposición que va por encima de un escenario; se desbloquea con un logro
 * igual que los escenarios.
 *
 * @param id id corto guardado en el pet.
 * @param emoji nota visual del selector.
 * @param unlockedBy id del logro que lo desbloquea (null = desde el inicio).
 */
enum class SceneTheme(val id: String, val emoji: String, val unlockedBy: String?) {
    NONE("none", "\uD83D\uDEAB", null),
    SPOTLIGHT("spotlight", "\uD83C\uDFA4", "streak_7"),
    CONFETTI("confetti", "\uD83C\uDF8A", "month_old"),
    AURORA("aurora", "\uD83C\uDF0C", "night_owl"),
    SAKURA("sakura", "\uD83C\uDF38", "bestie"),
    SNOW("snow", "\u2744\uFE0F", "streak_30"),
    RAINBOW("rainbow", "\uD83C\uDF08", "collector");

    /**
     * NONE has no achievement, so it is always unlocked. The others need their id in earnedIds.
     */
    fun unlocked(earnedIds: Set<String>): Boolean =
        unlockedBy == null || unlockedBy in earnedIds

    companion object {
        /**
         * A null or unknown stored id resolves to NONE, which is always unlocked.
         */
        fun byId(id: String?): SceneTheme = entries.firstOrNull { it.id == id } ?: NONE
    }
}
