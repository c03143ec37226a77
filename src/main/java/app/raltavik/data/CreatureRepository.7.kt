package app.raltavik.data

import app.raltavik.domain.Artifact
import app.raltavik.domain.RelationalMemory
import kotlinx.coroutines.flow.MutableStateFlow

class CreatureRepository(
    private val prefs: Prefs,
    private val api: ApiClient,
) {

    val pendingArtifact = MutableStateFlow<Artifact?>(null)
    val artifacts = MutableStateFlow<List<Artifact>>(emptyList())

    // Creatures with a "local-" id exist only on the device, so the server is not asked.
    private fun remoteCreatureId(): String? =
        prefs.creatureId?.takeIf { !it.startsWith("local-") }

    suspend fun forgetMemoryDay(day: String): RelationalMemory? {
        val id = remoteCreatureId() ?: return null
        // Returns null both for local creatures and on any request failure.
        return runCatching { api.forgetMemoryDay(id, day) }.getOrNull()
    }

    suspend fun forgetMemoryAll(): RelationalMemory? {
        val id = remoteCreatureId() ?: return null
        return runCatching { api.forgetMemoryAll(id) }.getOrNull()
    }

    // Puts the artifact at the front, replacing any older copy with the same id.
    private fun onArtifactArrived(a: Artifact) {
        artifacts.value = listOf(a) + artifacts.value.filterNot { it.id == a.id }
        if (!a.seen && pendingArtifact.value == null) {
            pendingArtifact.value = a
        }
    }

    fun addLocalArtifact(a: Artifact) {
        artifacts.value = listOf(a) + artifacts.value.filterNot { it.id == a.id }
    }

    suspend fun refreshArtifacts() {
        val id = remoteCreatureId() ?: return
        // On failure the current list is kept; only the first element of the result is used.
        runCatching { api.getArtifacts(id) }
            .onSuccess { (list, _) -> artifacts.value = list }
    }

    suspend fun refreshUnseenArtifacts() {
        val id = remoteCreatureId() ?: return
        runCatching { api.getUnseenArtifacts(id) }
            .onSuccess { list ->
                val first = list.firstOrNull()
                // Never replaces an artifact that is already pending; the rest of the unseen list
                // is left for later refreshes.
                if (first != null && pendingArtifact.value == null) {
                    pendingArtifact.value = first
                }
            }
    }

    suspend fun markArtifactSeen(artifactId: String) {
        // Clears the pending artifact before the server call, so it is dismissed even for a local
        // creature or when the request fails.
        pendingArtifact.value = pendingArtifact.value?.takeIf { it.id != artifactId }
        val id = remoteCreatureId() ?: return
        runCatching { api.markArtifactSeen(id, artifactId) }
            .onSuccess { updated ->
                artifacts.value = artifacts.value.map { if (it.id == updated.id) updated else it }
            }
    }
}
