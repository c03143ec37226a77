package app.raltavik.data

import android.content.Context
import app.raltavik.domain.Moment
import kotlinx.coroutines.flow.MutableStateFlow

class CreatureRepository(context: Context) {
    private val prefs = Prefs(context)
    private val api = ApiClient(prefs)

    // ── live in-memory state ──
    private val events = MutableStateFlow<RepoEvent?>(null)
    private val thinking = MutableStateFlow(false)
    private val dialogClosing = MutableStateFlow<String?>(null)
    private val moments = MutableStateFlow<List<Moment>>(emptyList())

    suspend fun ackMoment(m: Moment) {
        val id = prefs.creatureId ?: return
        // The moment leaves the list and is marked seen before the network call, so a failed ack
        // still hides it; only a successful response is published.
        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        runCatching { api.ackMoment(id, m.id) }.getOrNull()?.let { publish(it) }
    }

    /** Returns true when the choice brings back a follow-up moment or a reply;
     *  a follow-up is put in front of the moments, a reply goes to the dialog. */
    suspend fun chooseMoment(m: Moment, choiceId: String): Boolean {
        val id = prefs.creatureId ?: return false
        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        // Reset in finally, so a failed or cancelled call never leaves thinking stuck on true.
        thinking.value = true
        var answered = false
        try {
            runCatching { api.chooseMoment(id, m.id, choiceId) }.getOrNull()?.let { r ->
                publish(r.state)
                val followUp = r.followUp
                // A follow-up takes precedence, so any reply that comes with it is not shown.
                if (followUp != null) {
                    moments.value = listOf(followUp) + moments.value
                    answered = true
                } else {
                    r.reply?.let {
                        dialogClosing.value = it
                        answered = true
                    }
                }
            }
        } finally { thinking.value = false }
        return answered
    }

    suspend fun sendChat(text: String) {
        // Creatures whose id starts with "local-" never reach the chat endpoint; like a missing id
        // or blank text, this returns without setting thinking.
        val id = prefs.creatureId?.takeIf { !it.startsWith("local-") } ?: return
        if (text.isBlank()) return
        thinking.value = true
        try {
            // The reply comes back as a new moment; earlier chat moments are
            // dropped and acknowledged so only the latest one stays.
            runCatching { api.chat(id, text.trim()) }.onSuccess { r ->
                publish(r.state)
                val supersededChatMoments = moments.value
                    .filter { it.kind == "chat" && it.id != r.moment.id }
                if (supersededChatMoments.isNotEmpty()) {
                    moments.value = moments.value.filterNot(supersededChatMoments::contains)
                    for (old in supersededChatMoments) {
                        prefs.markMomentSeen(old.id)
                        // Each ack failure is ignored and the loop goes on to the next old moment.
                        runCatching { api.ackMoment(id, old.id) }
                    }
                }
                if (r.deflected) events.value = RepoEvent.Deflected
                moments.value = listOf(r.moment) + moments.value
            }.onFailure { e ->
                if (e is ChatRateLimitedException) events.value = RepoEvent.RateLimited(e.retryAfterMs)
            }
        } finally { thinking.value = false }
    }
}
