package app.raltavik.data

import app.raltavik.domain.CreatureState
import app.raltavik.domain.Moment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class CreatureRepository(
    private val prefs: Prefs,
    private val api: ApiClient,
    private val bgScope: CoroutineScope,
) {
    /**
     * Starts from the cached creature, or null when none is cached.
     */
    val state: StateFlow<CreatureState?> = MutableStateFlow<CreatureState?>(prefs.getCachedCreature()?.toDomain())

    private val moments: MutableStateFlow<List<Moment>> = MutableStateFlow(prefs.getMoments())

    // ====================================================================
    // 1) Creation: seeded genome, created on the server.
    // ====================================================================
    suspend fun createCompanion(
        name: String,
        toneVector: List<Float>,
        humanName: String,
        description: String,
    ): Result<Unit> = runCatching {
        // The form name is fixed, so every new companion is seeded from the same form.
        val seed = seedForForm("aura_dragon")
        val created = api.createCreature(
            name = name,
            genomeSeed = seed,
            toneVector = toneVector,
            humanName = humanName,
        )
        // These writes run only after the server answers, so a failed create leaves the earlier id
        // and queues as they were. Cached data and queued work from an earlier creature are
        // cleared so none of it is replayed under the new id.
        prefs.setCreatureId(created.id)
        prefs.setCachedCreature(null)
        prefs.setPendingQueue(emptyList())
        prefs.setPendingActionQueue(emptyList())
        prefs.setActiveActionJson(null)
        prefs.setPomodoroStateJson(null)

        // Reset the moments list and publish the new creature.
        moments.value = emptyList()
        publish(created)

        // Store the intro payload as pending.
        val intro = JSONObject()
            .put("name", name)
            .put("locale", prefs.getLocaleTag())
            .put("tone_vector", JSONArray(toneVector.map { it.toDouble() }))
        prefs.setPendingIntro(intro.toString())

        // Refine the genome in the background when a description is given.
        if (description.isNotBlank()) {
            // This runs after createCompanion has already returned success. A failure here is
            // dropped and the first published creature stays; otherwise the response replaces it.
            bgScope.launch {
                runCatching {
                    val resp = api.generateGenome(created.id, description)
                    publish(resp)
                }
            }
        }
    }

    // ====================================================================
    // 2) Email attachment
    // ====================================================================
    suspend fun attachEmail(email: String, locale: String): Result<Unit> = runCatching {
        api.attachEmail(email, locale)
    }

    /** Requests an activation link for the given email and returns the
     *  string the server answers with. */
    suspend fun requestActivationLink(email: String, locale: String): Result<String> =
        runCatching { api.register(email, locale) }

}
