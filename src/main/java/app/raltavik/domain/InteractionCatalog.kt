/*
 * Holds one process-wide interaction catalog built from JSON. applyJson runs parse, and only when
 * at least one entry comes back does it replace the version, the ordered list, the wire index and
 * the unmapped-wire list, then call hydrate on each entry's type. grid, sensorRows and objects all
 * read that list in JSON order and share the same minimum-version and season filters. Their
 * seasons default to activeSeasons for the current date.
 */
package app.raltavik.domain

import java.util.Calendar
import org.json.JSONObject

/**
 * Registre d'interactions, rempli depuis un JSON (version + liste d'interactions).
 * Le catalogue porte label, effets, personnalité, durée, cooldown… et hydrate
 * les enums InteractionType connues.
 */
object InteractionCatalog {

    var version: String = ""
        private set

    /**
     * Keeps the JSON order after parse's drops, and the three query functions return results in
     * this order.
     */
    var all: List<InteractionDef> = emptyList()
        private set

    /** Wires du catalogue sans enum InteractionType correspondante. */
    var unmappedWires: List<String> = emptyList()
        private set

    /**
     * Keyed by wire, so when two entries share a wire the later one wins here while all still
     * holds both.
     */
    private val byWire = HashMap<String, InteractionDef>()

    fun def(wire: String): InteractionDef? = byWire[wire]
    /**
     * Looks up by the type's wire and returns null when the current catalog has no entry with that
     * wire.
     */
    fun def(type: InteractionType): InteractionDef? = byWire[type.wire]

    /**
     * Remplace le catalogue. Si le JSON est invalide ou vide, on conserve
     * l'état précédent (pas de catalogue vide).
     */
    fun applyJson(json: String?): Boolean {
        // A null input, malformed JSON or any exception thrown inside parse all end up as null, so
        // the method returns false and the previous catalog stays in place.
        val parsed = runCatching { json?.let { parse(it) } }.getOrNull() ?: return false
        val newVersion = parsed.first
        val newDefs = parsed.second
        // A list that is empty after filtering is also rejected, so a payload with no usable
        // entries never clears the catalog.
        if (newDefs.isEmpty()) return false
        version = newVersion
        all = newDefs
        byWire.clear()
        newDefs.forEach { byWire[it.wire] = it }
        // Entries whose type is null still go into all and byWire; only grid and objects skip
        // them.
        unmappedWires = newDefs.filter { it.type == null }.map { it.wire }
        // Hydrate les enums connues.
        newDefs.forEach { d ->
            d.type?.hydrate(d)
        }
        return true
    }

    /**
     * Skips array items that are not objects, that lack a wire or have an empty one, or that have
     * playdate_gift set to true. A missing interactions array returns the version with an empty
     * list, which applyJson then refuses.
     */
    fun parse(json: String): Pair<String, List<InteractionDef>> {
        val root = JSONObject(json)
        val version = root.optString("version", "")
        val arr = root.optJSONArray("interactions") ?: return version to emptyList()
        val out = ArrayList<InteractionDef>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val wire = o.optString("wire", "").takeIf { it.isNotEmpty() } ?: continue
            if (o.optBoolean("playdate_gift", false)) continue
            out.add(
                InteractionDef(
                    wire = wire,
                    labelKey = o.optString("label_key", "act_$wire"),
                    emoji = o.optString("emoji", ""),
                    surface = o.optString("surface", "grid"),
                    gesture = o.optStringOrNull("gesture"),
                    cooldownMs = o.optLong("cooldown_ms", 0L),
                    effect = o.optJSONObject("effects").toEffect(),
                    personality = o.optJSONObject("personality").toFloatMap(),
                    sets = o.optJSONObject("sets").toBoolMap(),
                    durationMs = if (o.isNull("duration_ms")) null else o.optLong("duration_ms"),
                    onCompleteRewards = if (o.isNull("on_complete_rewards")) null
                        else o.optJSONObject("on_complete_rewards").toEffect(),
                    durationCompatible = o.optBoolean("duration_compatible", false),
                    motion = o.optString("motion", "NOD"),
                    sfx = o.optString("sfx", "TALK"),
                    sceneObject = o.optStringOrNull("scene_object"),
                    minVersion = if (o.isNull("min_version")) null else o.optInt("min_version"),
                    season = o.optStringOrNull("season"),
                    sensor = o.optStringOrNull("sensor"),
                    requiresPermission = o.optStringOrNull("requires_permission"),
                    objectArt = o.optStringOrNull("object_art"),
                    dropTarget = o.optStringOrNull("drop_target"),
                    physics = o.optString("physics", "none").ifEmpty { "none" },
                    consumable = o.optBoolean("consumable", false),
                    persistsInHabitat = o.optBoolean("persists_in_habitat", false)
                )
            )
        }
        return version to out
    }

    /** Types de la grille, filtrés par version et saison. */
    fun grid(
        versionCode: Int,
        seasons: Set<String> = activeSeasons()
    ): List<InteractionType> = all.asSequence()
        .filter { it.isGrid }
        .filter { it.minVersion == null || it.minVersion <= versionCode }
        .filter { it.season == null || it.season in seasons }
        .mapNotNull { it.type }   // wire inconnue = ignorée
        .toList()

    /** Interactions capteurs, filtrées par version et saison. */
    fun sensorRows(
        versionCode: Int,
        seasons: Set<String> = activeSeasons()
    ): List<InteractionDef> = all.asSequence()
        .filter { it.isSensor }
        .filter { it.minVersion == null || it.minVersion <= versionCode }
        .filter { it.season == null || it.season in seasons }
        .toList()

    /** Objets mappés, filtrés par version, saison et déblocage (vide = tous). */
    fun objects(
        versionCode: Int,
        seasons: Set<String> = activeSeasons(),
        unlocked: Set<String> = emptySet()
    ): List<InteractionDef> = all.asSequence()
        .filter { it.isObject }
        .filter { it.minVersion == null || it.minVersion <= versionCode }
        .filter { it.season == null || it.season in seasons }
        .filter { unlocked.isEmpty() || it.wire in unlocked }
        .mapNotNull { if (it.type == null) null else it }
        .toList()

    /** Wires object connues du catalogue mais non mappées dans l'enum. */
    fun getUnmappedObjectWires(): List<String> =
        all.filter { it.isObject && it.type == null }.map { it.wire }

    /** Saisons actives d'après la date locale. */
    fun activeSeasons(cal: Calendar = Calendar.getInstance()): Set<String> {
        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. For example, 24 October gives
        // m=10 and d=24 and returns {halloween}, any December day returns {xmas}, and every other
        // date returns an empty set.
        val m = cal.get(Calendar.MONTH) + 1
        val d = cal.get(Calendar.DAY_OF_MONTH)
        val s = HashSet<String>()
        if (m == 12) s.add("xmas")
        if (m == 10 && d >= 24) s.add("halloween")
        return s
    }
}

/** JSONObject helpers for reading interaction catalog entries. */
private fun JSONObject?.toFloatMap(): Map<String, Float> {
    // A null object gives an empty map, and a value that optDouble cannot read as a number is
    // stored as 0.
    if (this == null) return emptyMap()
    val out = HashMap<String, Float>()
    val iter = keys()
    while (iter.hasNext()) { val k = iter.next(); out[k] = optDouble(k, 0.0).toFloat() }
    return out
}

private fun JSONObject?.toBoolMap(): Map<String, Boolean> {
    if (this == null) return emptyMap()
    val out = HashMap<String, Boolean>()
    val iter = keys()
    // A value that optBoolean cannot read as a boolean is stored as false.
    while (iter.hasNext()) { val k = iter.next(); out[k] = optBoolean(k, false) }
    return out
}

/**
 * Each missing or non-numeric axis defaults to 0, so an absent effects object yields Effect with
 * every axis at zero.
 */
private fun JSONObject?.toEffect(): Effect = if (this == null) Effect() else Effect(
    optDouble("energy", 0.0).toFloat(), optDouble("bond", 0.0).toFloat(),
    optDouble("curiosity", 0.0).toFloat(), optDouble("calm", 0.0).toFloat(),
    optDouble("hygiene", 0.0).toFloat(),
)

/** The string at [key], or null when it is JSON null, missing or empty. */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key, "").ifEmpty { null }
