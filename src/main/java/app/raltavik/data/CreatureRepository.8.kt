package app.raltavik.data

import app.raltavik.domain.PlaydateBroadcast
import app.raltavik.domain.PlaydateCoopSession
import app.raltavik.domain.PlaydateEncounter
import app.raltavik.domain.PlaydateMeeting

/**
 * Playdate requests: broadcast, redeem, log and the co-op session calls. Each call
 * looks up the remote creature id and wraps the API result in a Result.
 */
class CreatureRepository(private val api: ApiClient) {

    // ─── Playdates ──────────────────────────────────────────────────────────
    suspend fun playdateBroadcast(): Result<PlaydateBroadcast> {
        // Without a remote creature id no request is sent; every call here fails with
        // getNotReconciled() instead.
        val id = remoteCreatureId() ?: return Result.failure(getNotReconciled())
        return runCatching { api.playdateBroadcast(id) }
    }

    /** Publishes the updated creature; if the meeting unearthed an artifact,
     *  the artifact list is refreshed as well. */
    suspend fun playdateRedeem(code: String): Result<PlaydateMeeting> {
        val id = remoteCreatureId() ?: return Result.failure(getNotReconciled())
        // A failed redeem returns early, so the creature is not published and artifacts are not
        // refreshed.
        val (meeting, creature) = runCatching { api.playdateRedeem(id, code) }
            .getOrElse { return Result.failure(it) }
        // Publishing happens before the artifact refresh and before success is returned.
        publish(creature)
        if (meeting.artifactId != null) refreshArtifacts()
        return Result.success(meeting)
    }

    /**
     * The limit is passed to the API unchanged, including the default of 50.
     */
    suspend fun playdateLog(limit: Int = 50): Result<List<PlaydateEncounter>> {
        val id = remoteCreatureId() ?: return Result.failure(getNotReconciled())
        return runCatching { api.playdateLog(id, limit) }
    }

    /** Opens a shared co-op session with `friendId`. */
    suspend fun playdateCoopStart(friendId: String, gameType: String): Result<PlaydateCoopSession> {
        val id = remoteCreatureId() ?: return Result.failure(getNotReconciled())
        return runCatching { api.playdateCoopStart(id, friendId, gameType) }
    }

    /** The active co-op session, if any. */
    suspend fun playdateCoopActive(): Result<PlaydateCoopSession?> {
        val id = remoteCreatureId() ?: return Result.failure(getNotReconciled())
        // A success holding null means no active session; only errors become failures.
        return runCatching { api.playdateCoopActive(id) }
    }

    /** Reads the current state of a co-op session. */
    suspend fun playdateCoopGet(sessionId: String): Result<PlaydateCoopSession> {
        val id = remoteCreatureId() ?: return Result.failure(getNotReconciled())
        return runCatching { api.playdateCoopGet(id, sessionId) }
    }

}
