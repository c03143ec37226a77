package app.raltavik.ui.scene

/**
 * Biomes a pet's form maps to (see [HabitatModel.forForm]).
 */
enum class Habitat { MEADOW, DESERT, FACTORY, BURROW, POND, NIGHT_SKY, CANOPY, CITY }
