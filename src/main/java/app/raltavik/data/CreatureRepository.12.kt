package app.raltavik.data

import app.raltavik.domain.Moment
import kotlinx.coroutines.flow.MutableStateFlow

/*
 * This file holds part of the CreatureRepository class: the flows that accept
 * minigame and chat invites, the moments check, and the app update check.
 * Members this part uses but does not show:
 *   fun getState(): StateFlow<CreatureState>
 *   private fun publish(s: CreatureState)
 *   suspend fun ackMoment(m: Moment)
 *   suspend fun chooseMoment(m: Moment, choiceId: String): Boolean
 */
class CreatureRepository(
    private val prefs: Prefs,
    private val api: ApiClient
) {
    private val thinking = MutableStateFlow(false)
    private val moments = MutableStateFlow<List<Moment>>(emptyList())

    suspend fun acceptMinigameInvite(m: Moment) {
        val id = prefs.creatureId ?: return
        // убираем приглашение оптимистично
        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        // "старт" игры с id, choiceId всегда "a"
        runCatching { api.chooseMoment(id, m.id, "a") }.onSuccess {
            publish(it.state)
        }
    }

    suspend fun acceptChatInvite(m: Moment) {
        val id = prefs.creatureId ?: return
        // локальные существа пропускаем
        if (id.startsWith("local-")) return

        moments.value = moments.value.filterNot { it.id == m.id }
        prefs.markMomentSeen(m.id)
        thinking.value = true
        try {
            runCatching { api.acceptChatInvite(id, m.id) }
                .onSuccess { resp ->
                    // Актуализируем state
                    publish(resp.state)
                    val followUp = resp.followUp ?: return@onSuccess
                    // При новом разговоре предыдущие реплики покидают ленту
                    val previous = moments.value
                        .filter { it.kind == "chat" && it.id != followUp.id }
                    if (previous.isNotEmpty()) {
                        moments.value = moments.value.filterNot { it in previous }
                        previous.forEach {
                            prefs.markMomentSeen(it.id)
                            // Each ack is wrapped on its own, so one failed ack doesn't stop the
                            // remaining ones, and the moment stays marked seen locally.
                            runCatching { api.ackMoment(id, it.id) }
                        }
                    }
                    // The follow-up goes to the front of the feed.
                    moments.value = listOf(followUp) + moments.value
                }
        } finally {
            // Reset in finally, so the flag clears even if publish throws or the call is
            // cancelled.
            thinking.value = false
        }
    }

    suspend fun runMomentsCheck(): Boolean {
        // No creature, or a local one, counts as a successful check.
        val id = prefs.creatureId ?: return true
        // локальные существа пропускаем
        if (id.startsWith("local-")) return true
        // On failure the current moments list is kept unchanged.
        return runCatching { moments.value = api.fetchMoments(id) }.isSuccess
    }

    /**
     * Проверяет сервер на свежий APK. Возвращает AppVersion если есть что предложить
     * (и эта версия не отклонена), иначе null.
     */
    suspend fun checkAppUpdate(force: Boolean = false): AppVersion? {
        val info = runCatching { api.appLatest() }.getOrNull() ?: return null
        if (!info.isNewerThanInstalled()) return null
        // обычное (опциональное) обновление пользователь мог отклонить — не зудим.
        // обязательное показываем всегда
        if (!force && prefs.updateDismissedVersionCode == info.versionCode && !info.isMandatory) return null
        return info
    }

}
