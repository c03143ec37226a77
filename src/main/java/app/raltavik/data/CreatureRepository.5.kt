package app.raltavik.data

import app.raltavik.domain.CreatureState
import app.raltavik.domain.InteractionType
import app.raltavik.domain.predict
import app.raltavik.domain.predictOutcome
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class CreatureRepository(
    private val prefs: Prefs,
    private val api: ApiClient,
) {
    private val _state = MutableStateFlow<CreatureState?>(null)
    val state: StateFlow<CreatureState?> = _state
    private val events = MutableStateFlow<RepoEvent?>(null)

    // -- app lifecycle ----------------------------------------------------

    suspend fun activateAndBootstrap(token: String): Result<Unit> = runCatching {
        val act = api.activate(token)
        prefs.token = act.token
        prefs.awaitingActivation = false

        // Creature name/seed/form chosen during onboarding, held until now.
        val pending = prefs.pendingOnboarding?.let { runCatching { JSONObject(it) }.getOrNull() }
        // Prefer the email the server echoes back after activation,
        // fall back to what onboarding already collected,
        // fall back to whatever was cached from a prior session.
        prefs.accountEmail = act.email
            ?: pending?.optString("email")?.takeIf { it.isNotBlank() }
            ?: prefs.accountEmail

        val existingId = prefs.creatureId
        if (existingId != null && existingId in act.creatureIds) {
            // Already bound to an account-owned creature -- nothing to do.
        } else if (act.creatureIds.isNotEmpty()) {
            // Account already owns a creature: bind to the first one
            // rather than creating a second.
            val creature = api.getCreature(act.creatureIds.first())
            prefs.creatureId = creature.id
            publish(creature)
        } else {
            val name = pending?.optString("name")?.takeIf { it.isNotBlank() } ?: "Raltavik"
            val baseForm = pending?.optString("form")?.takeIf { it.isNotBlank() }
            val seedObj = pending?.optJSONObject("seed")
            // A non-numeric seed value throws here and fails the whole bootstrap.
            val seed = seedObj?.let { obj ->
                obj.keys().asSequence().associateWith { obj.getDouble(it).toFloat() }
            } ?: emptyMap()
            val creature = api.createCreature(name, seed, baseForm)
            prefs.creatureId = creature.id
            publish(creature)
        }
        // Cleared only after every step succeeds; if anything throws, the onboarding data is kept
        // for a retry.
        prefs.pendingOnboarding = null
    }

    // -- gameplay ----------------------------------------------------------

    suspend fun interact(
        type: InteractionType,
        ritual: String? = null,
        overwhelm: Boolean = false,
        performance: Float? = null,
    ) {
        // Without a loaded creature the interaction is dropped, not queued.
        val current = _state.value ?: return
        // Taken before any network call so a queued replay keeps the moment of the tap, in
        // fractional seconds (1500 ms becomes 1.5).
        val ts = System.currentTimeMillis() / 1000.0
        val predicted = predictOutcome(current, type)

        // 1) Reaction is ALWAYS immediate.
        val optimistic = predict(current, type, predicted, performance = performance)
        publish(optimistic)
        events.value = RepoEvent.Interacted(type, predicted)

        // 2) Authoritative reconcile, best-effort.
        val creatureId = prefs.creatureId
        // A null id or one starting with "local-" has no server-side creature, so the interaction
        // is queued instead of sent; the optimistic state stays published.
        val liveAvailable = creatureId != null && !creatureId.startsWith("local-")
        if (!liveAvailable) {
            prefs.enqueue(type.wire, ts, performance)
            events.value = RepoEvent.Offline
            scheduleSync()
            return
        }

        // A ritual wins over gesture and object classification.
        val source = when {
            ritual != null -> "ritual"
            type.gestureOnly -> "gesture"
            type.isObject -> "object"
            else -> "grid"
        }
        // Any failure from the call is handled like being offline: queued with the original ts and
        // retried by sync.
        val response = runCatching {
            api.interact(
                creatureId = creatureId!!,
                interactionType = type.wire,
                ts = ts,
                source = source,
                ritualHook = ritual,
                overwhelm = overwhelm,
                performance = performance,
            )
        }.getOrNull()

        if (response == null) {
            prefs.enqueue(type.wire, ts, performance)
            events.value = RepoEvent.Offline
            scheduleSync()
        } else {
            val (state, message, settled, server) = response
            publish(state)
            // Re-emit only when the server disagrees with the prediction, so the UI does not
            // replay the same reaction.
            if (server.outcome != predicted.outcome ||
                server.reactionKey != predicted.reactionKey
            ) {
                events.value = RepoEvent.Interacted(type, server)
            }
            if (message != null) events.value = RepoEvent.Message(message)
            if (settled) {
                events.value = RepoEvent.Settled(state.settledForm ?: state.dominantForm)
            }
        }
    }

}
