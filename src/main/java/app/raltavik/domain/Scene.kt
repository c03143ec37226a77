package app.raltavik.domain

data class Scene(val id: String, val nameRes: Int, val group: SceneGroup,
                 val requiredDays: Int = 0, val requiredAchievement: String? = null,
                 val defaultForForm: String? = null) {
    val dayDrawable get() = "bg_${id}_day"
    val nightDrawable get() = "bg_${id}_night"

    /** Unlocked if it is the form's default scene, explicitly unlocked, or its achievement is earned. */
    fun unlocked(petForm: String? = null, earnedIds: Set<String> = emptySet(), extraUnlocked: Set<String> = emptySet()): Boolean = when {
        // A null defaultForForm never matches, even when petForm is null.
        defaultForForm != null && defaultForForm == petForm -> true
        id == SceneCatalog.defaultSceneFor(petForm) -> true
        id in extraUnlocked -> true
        requiredAchievement != null && requiredAchievement in earnedIds -> true
        else -> false
    }

    /** Checks without a pet form; [days] is not used. */
    fun unlocked(days: Int, earnedIds: Set<String>): Boolean =
        unlocked(earnedIds = earnedIds)
}
