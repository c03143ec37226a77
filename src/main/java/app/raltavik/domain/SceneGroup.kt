package app.raltavik.domain

/** Categorías con las que se agrupa la galería de escenarios. */
enum class SceneGroup(val id: String) {
    HOGAR("hogar"),
    BOSQUE("bosque"),
    AGUA("agua"),
    FRIO("frio"),
    ARIDO("arido"),
    SUBTERRANEO("subterraneo"),
    CIELO("cielo"),
    ESPACIO("espacio"),
    CIUDAD("ciudad"),
    FANTASIA("fantasia");

    companion object {
        /**
         * A null or unknown id falls back to HOGAR and never throws.
         */
        fun byId(id: String?): SceneGroup = entries.firstOrNull { it.id == id } ?: HOGAR
    }
}
