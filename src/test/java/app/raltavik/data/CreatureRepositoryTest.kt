package app.raltavik.data

import android.app.Application
import android.content.Context
import androidx.work.Configuration
import app.raltavik.TestServer
import app.raltavik.domain.InteractionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The repository's offline, reconciliation, conflict and rate-limit rules against the game-server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = CreatureRepositoryTest.App::class)
class CreatureRepositoryTest {
    /** Sync work is only enqueued here (its executor runs nothing); the tests run the sync themselves. */
    class App : Application(), Configuration.Provider {
        /**
         * The executor ignores every task, so enqueued sync work is accepted but never run.
         */
        override val workManagerConfiguration = Configuration.Builder().setExecutor { }.build()
    }

    /**
     * Started first so that the API base setting is in place before ApiClient is built.
     */
    private val server = TestServer.start()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(ctx)
    private val api = ApiClient(prefs)

    /**
     * A fresh instant account with a companion whose five personality values are all 0.5; both
     * steps must succeed.
     */
    private suspend fun signedUp(): CreatureRepository {
        val repo = CreatureRepository(ctx, prefs, api)
        assertTrue(repo.ensureInstantAccount("en").isSuccess)
        assertTrue(repo.createCompanion("Pip", listOf(0.5f, 0.5f, 0.5f, 0.5f, 0.5f), null, "").isSuccess)
        return repo
    }

    /** Runs [block] while the server can't be reached. */
    private inline fun offline(block: () -> Unit) {
        System.setProperty("raltavik.api.base", "http://127.0.0.1:1")
        try { block() } finally { System.setProperty("raltavik.api.base", server.baseUrl) }
    }

    @Test
    fun interactionsMadeOfflineAreQueuedAndSentBySync() = runBlocking {
        val repo = signedUp()
        val id = prefs.creatureId!!
        val before = api.getCreature(id).energy

        // The failed call leaves an Offline event and queues the interaction under its wire name.
        offline { repo.interact(InteractionType.FEED) }
        assertEquals(RepoEvent.Offline, repo.events.value)
        assertEquals(listOf("feed"), prefs.pendingQueue.map { it.wire })

        // runSync returns true once the queue has been sent.
        assertTrue(repo.runSync())
        assertTrue(prefs.pendingQueue.isEmpty())
        // The server-side energy rises, which shows the queued feed was applied there and not only
        // removed from the queue.
        assertTrue(api.getCreature(id).energy > before)
    }

    @Test
    fun aCreatureTheServerDoesNotKnowIsCreatedThereOnSync() = runBlocking {
        assertTrue(CreatureRepository(ctx, prefs, api).ensureInstantAccount("en").isSuccess)
        // A creature id with the "local-" prefix and a cached copy stand for a creature the server
        // has never seen.
        prefs.creatureId = "local-1"
        prefs.cachedCreature = """{"id":"local-1","name":"Moss","energy":40,"bond":20,"curiosity":50,"calm":50,
            "personality":{"curious":0.4,"calm":0.9,"social":0.6,"active":0.2,"bold":0.3},"dominant_form":"neon_axolotl"}"""
        val repo = CreatureRepository(ctx, prefs, api)

        // Nothing reaches the server yet: the tap and the study start wait in the queues.
        repo.interact(InteractionType.PLAY)
        // startStudy fails because there is no server creature yet, but the start is still kept in
        // the action queue.
        assertTrue(repo.startStudy("maths", true, "ca-1").isFailure)
        assertEquals(1, prefs.pendingQueue.size)
        assertEquals(listOf("start_action"), prefs.pendingActionQueue.map { it.intent })

        assertTrue(repo.runSync())
        val id = prefs.creatureId!!
        // Sync replaces the local id with the id the server assigned, in prefs and in the
        // repository state.
        assertFalse(id.startsWith("local-"))
        assertEquals("Moss", api.getCreature(id).name)
        assertEquals(id, repo.state.value!!.id)
        assertTrue(prefs.pendingQueue.isEmpty())
        assertTrue(prefs.pendingActionQueue.isEmpty())
        // The queued start is replayed under its own client action id.
        assertEquals("ca-1", repo.activeAction.value?.id)
    }

    @Test
    fun aSecondStudyConflictsWithTheRunningOneAndIsNotQueued() = runBlocking {
        val repo = signedUp()
        assertTrue(repo.startStudy("maths", false, "ca-1").isSuccess)

        // The failure carries the running action, so callers can offer to interrupt it.
        val conflict = repo.startStudy("art", false, "ca-2").exceptionOrNull()
        assertTrue(conflict is ActiveActionConflictException)
        assertEquals("ca-1", (conflict as ActiveActionConflictException).active.id)
        // Conflicts are returned to the caller right away and never queued.
        assertTrue(prefs.pendingActionQueue.isEmpty())
        assertEquals("ca-1", repo.activeAction.value?.id)
    }

    @Test
    fun aQueuedStartTheServerRefusesAsConflictIsDroppedOnSync() = runBlocking {
        val repo = signedUp()
        assertTrue(repo.startStudy("maths", false, "ca-1").isSuccess)
        // Offline, the second start is queued rather than checked against the running one.
        offline { assertTrue(repo.startStudy("art", false, "ca-2").isFailure) }
        assertEquals(1, prefs.pendingActionQueue.size)

        // The server refuses the replayed start as a conflict, and the sync still reports success.
        assertTrue(repo.runSync())
        assertTrue(prefs.pendingActionQueue.isEmpty())
        assertEquals("ca-1", repo.activeAction.value?.id)
    }

    @Test
    fun chatSentTooFastIsRateLimited() = runBlocking {
        val repo = signedUp()
        // The reply is put at the head of moments with kind "chat".
        repo.sendChat("hello there")
        val reply = repo.moments.value.first()
        assertEquals("chat", reply.kind)

        // Sent straight after the first message, so it falls inside the rate-limit window.
        repo.sendChat("and again")
        val event = repo.events.value
        assertTrue(event is RepoEvent.RateLimited)
        assertTrue((event as RepoEvent.RateLimited).retryAfterMs > 0)
        // The thinking flag is cleared and no moment is added, so the screen is not left waiting
        // for a reply.
        assertFalse(repo.thinking.value)
        assertEquals(listOf(reply), repo.moments.value)
    }
}
