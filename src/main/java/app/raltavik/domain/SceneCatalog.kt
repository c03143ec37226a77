/*
 * Holds every scene of the gallery with its group and unlock condition, the starting scene for
 * each pet form, and lookups by scene id. ALL is the single source: BY_ID indexes it, grouped()
 * splits it into sections for display, and unlockedFor() filters it through each scene's own
 * unlocked check using the pet form plus sets of earned and extra ids. Missing ids, null forms and
 * unknown forms never surface as null; they fall back to DEFAULT_ID. The object's properties are
 * initialized in declaration order, so BY_ID works only because it is declared after ALL. Moving
 * BY_ID above ALL would make it read ALL before ALL has a value.
 */
package app.raltavik.domain

import app.raltavik.R

/** Catálogo de escenarios y escenario activo por defecto para cada forma del raltavik. */
object SceneCatalog {

    /**
     * Fallback scene id for unknown forms and ids. It has to match an id in ALL, because byId
     * resolves it with getValue, which throws NoSuchElementException when the key is absent. It
     * names the first HOGAR scene, which is also aura_dragon's starting scene.
     */
    const val DEFAULT_ID = "sanctuary_room"

    /**
     * Maps each pet form to its starting scene id. Each value here also appears in ALL on a scene
     * whose defaultForForm is that same form. For example, cyber_corgi maps to town_park, and
     * town_park is declared with defaultForForm = "cyber_corgi". The two sources agree for all
     * five forms listed, so adding or renaming a form means editing both the map and the matching
     * scene to keep them aligned.
     */
    val DEFAULT_SCENES: Map<String, String> = mapOf(
        "aura_dragon" to "sanctuary_room",
        "cyber_corgi" to "town_park",
        "glitch_kitten" to "attic_loft",
        "neon_axolotl" to "lily_pond",
        "prism_pony" to "forest_clearing"
    )

    /**
     * A null form, or any form missing from the map, yields null from the lookup, so the elvis
     * falls back to DEFAULT_ID. For example, "neon_axolotl" returns "lily_pond", while null or
     * "unknown_form" returns "sanctuary_room". The result is only an id; the caller turns it into
     * a Scene with byId.
     */
    fun defaultSceneFor(form: String?): String =
        DEFAULT_SCENES[form] ?: DEFAULT_ID

    /**
     * Declaration order is the gallery order, because groupBy in grouped() keeps first-appearance
     * order for both groups and scenes. Each scene sets either defaultForForm (available to that
     * pet) or requiredAchievement (an achievement id). One achievement can open several scenes, e.g.
     * "night_owl" opens five here. Ids must be unique.
     */
    val ALL: List<Scene> = listOf(
        // 🏠 Hogar
        Scene("sanctuary_room", R.string.scene_sanctuary_room, SceneGroup.HOGAR, defaultForForm = "aura_dragon"),
        Scene("attic_loft", R.string.scene_attic_loft, SceneGroup.HOGAR, defaultForForm = "glitch_kitten"),
        Scene("library", R.string.scene_library, SceneGroup.HOGAR, requiredAchievement = "know_your_raltavik"),
        Scene("workshop", R.string.scene_workshop, SceneGroup.HOGAR, requiredAchievement = "collector"),
        Scene("alchemy_lab", R.string.scene_alchemy_lab, SceneGroup.HOGAR, requiredAchievement = "high_score"),
        Scene("tatami_room", R.string.scene_tatami_room, SceneGroup.HOGAR, requiredAchievement = "sleepyhead"),
        Scene("arcade_hall", R.string.scene_arcade_hall, SceneGroup.HOGAR, requiredAchievement = "gamer"),
        // 🌲 Bosque
        Scene("forest_clearing", R.string.scene_forest_clearing, SceneGroup.BOSQUE, defaultForForm = "prism_pony"),
        Scene("pine_woods", R.string.scene_pine_woods, SceneGroup.BOSQUE, requiredAchievement = "streak_3"),
        Scene("autumn_grove", R.string.scene_autumn_grove, SceneGroup.BOSQUE, requiredAchievement = "clean_freak"),
        Scene("firefly_woods", R.string.scene_firefly_woods, SceneGroup.BOSQUE, requiredAchievement = "night_owl"),
        Scene("mushroom_hollow", R.string.scene_mushroom_hollow, SceneGroup.BOSQUE, requiredAchievement = "week_one"),
        Scene("bamboo_path", R.string.scene_bamboo_path, SceneGroup.BOSQUE, requiredAchievement = "metamorphosis"),
        Scene("treehouse", R.string.scene_treehouse, SceneGroup.BOSQUE, requiredAchievement = "bestie"),
        Scene("sakura_hill", R.string.scene_sakura_hill, SceneGroup.BOSQUE, requiredAchievement = "month_old"),
        // 🌊 Agua
        Scene("lily_pond", R.string.scene_lily_pond, SceneGroup.AGUA, defaultForForm = "neon_axolotl"),
        Scene("sunny_beach", R.string.scene_sunny_beach, SceneGroup.AGUA, requiredAchievement = "streak_3"),
        Scene("coral_reef", R.string.scene_coral_reef, SceneGroup.AGUA, requiredAchievement = "week_one"),
        Scene("deep_sea", R.string.scene_deep_sea, SceneGroup.AGUA, requiredAchievement = "night_owl"),
        Scene("waterfall_basin", R.string.scene_waterfall_basin, SceneGroup.AGUA, requiredAchievement = "high_score"),
        Scene("misty_swamp", R.string.scene_misty_swamp, SceneGroup.AGUA, requiredAchievement = "clean_freak"),
        Scene("harbor_dock", R.string.scene_harbor_dock, SceneGroup.AGUA, requiredAchievement = "jack_of_all"),
        // ❄️ Frío
        Scene("snow_field", R.string.scene_snow_field, SceneGroup.FRIO, requiredAchievement = "streak_3"),
        Scene("ice_cave", R.string.scene_ice_cave, SceneGroup.FRIO, requiredAchievement = "jack_of_all"),
        Scene("aurora_tundra", R.string.scene_aurora_tundra, SceneGroup.FRIO, requiredAchievement = "night_owl"),
        Scene("winter_village", R.string.scene_winter_village, SceneGroup.FRIO, requiredAchievement = "month_old"),
        // 🏜️ Árido
        Scene("desert_dunes", R.string.scene_desert_dunes, SceneGroup.ARIDO, requiredAchievement = "sleepyhead"),
        Scene("oasis", R.string.scene_oasis, SceneGroup.ARIDO, requiredAchievement = "week_one"),
        Scene("red_canyon", R.string.scene_red_canyon, SceneGroup.ARIDO, requiredAchievement = "bestie"),
        Scene("pyramid_sands", R.string.scene_pyramid_sands, SceneGroup.ARIDO, requiredAchievement = "collector"),
        Scene("starry_desert", R.string.scene_starry_desert, SceneGroup.ARIDO, requiredAchievement = "night_owl"),
        // 🕳️ Subterráneo
        Scene("crystal_cave", R.string.scene_crystal_cave, SceneGroup.SUBTERRANEO, requiredAchievement = "week_one"),
        Scene("old_mine", R.string.scene_old_mine, SceneGroup.SUBTERRANEO, requiredAchievement = "collector"),
        Scene("volcano_core", R.string.scene_volcano_core, SceneGroup.SUBTERRANEO, requiredAchievement = "streak_7"),
        Scene("catacombs", R.string.scene_catacombs, SceneGroup.SUBTERRANEO, requiredAchievement = "night_owl"),
        Scene("geyser_field", R.string.scene_geyser_field, SceneGroup.SUBTERRANEO, requiredAchievement = "streak_30"),
        // ☁️ Cielo
        Scene("floating_isles", R.string.scene_floating_isles, SceneGroup.CIELO, requiredAchievement = "metamorphosis"),
        Scene("cloud_sea", R.string.scene_cloud_sea, SceneGroup.CIELO, requiredAchievement = "chatterbox"),
        Scene("balloon_festival", R.string.scene_balloon_festival, SceneGroup.CIELO, requiredAchievement = "month_old"),
        Scene("storm_front", R.string.scene_storm_front, SceneGroup.CIELO, requiredAchievement = "streak_7"),
        // 🚀 Espacio
        Scene("orbit_deck", R.string.scene_orbit_deck, SceneGroup.ESPACIO, requiredAchievement = "gamer"),
        Scene("moon_base", R.string.scene_moon_base, SceneGroup.ESPACIO, requiredAchievement = "chatterbox"),
        Scene("nebula_drift", R.string.scene_nebula_drift, SceneGroup.ESPACIO, requiredAchievement = "collector"),
        Scene("space_station", R.string.scene_space_station, SceneGroup.ESPACIO, requiredAchievement = "streak_30"),
        // 🏙️ Ciudad
        Scene("city_rooftop", R.string.scene_city_rooftop, SceneGroup.CIUDAD, requiredAchievement = "streak_3"),
        Scene("neon_alley", R.string.scene_neon_alley, SceneGroup.CIUDAD, requiredAchievement = "streak_7"),
        Scene("town_park", R.string.scene_town_park, SceneGroup.CIUDAD, defaultForForm = "cyber_corgi"),
        Scene("carnival", R.string.scene_carnival, SceneGroup.CIUDAD, requiredAchievement = "month_old"),
        // 🏰 Fantasía
        Scene("ancient_ruins", R.string.scene_ancient_ruins, SceneGroup.FANTASIA, requiredAchievement = "know_your_raltavik"),
        Scene("hilltop_castle", R.string.scene_hilltop_castle, SceneGroup.FANTASIA, requiredAchievement = "streak_30")
    )

    /**
     * associateBy keeps the last element for a repeated key. If two scenes shared an id, the later
     * one would silently replace the earlier one here, while both would still appear in ALL,
     * unlockedFor() and grouped().
     */
    val BY_ID: Map<String, Scene> = ALL.associateBy { it.id }

    /**
     * Always returns a Scene, never null. A null id or an id not in BY_ID resolves to the
     * DEFAULT_ID scene. For example, byId("deep_sea") gives the deep sea scene, and
     * byId("removed_scene") gives sanctuary_room. The call throws only if DEFAULT_ID itself is
     * missing from ALL. Stored ids that no longer exist therefore load as the default scene rather
     * than failing.
     */
    fun byId(id: String?): Scene = BY_ID[id] ?: BY_ID.getValue(DEFAULT_ID)

    /** Escenarios desbloqueados para un pet y conjuntos de logros dados. */
    fun unlockedFor(
        petForm: String?,
        earnedIds: Set<String> = emptySet(),
        extraUnlocked: Set<String> = emptySet()
    ): List<Scene> = ALL.filter { it.unlocked(petForm, earnedIds, extraUnlocked) }

    /** Agrupa por sección en orden declarativo. */
    fun grouped(): Map<SceneGroup, List<Scene>> = ALL.groupBy { it.group }
}
