/*
 * Follows the interaction catalog through its three sources: the bundled copy, the server's copy
 * fetched with an ETag, and the copy cached in prefs. CatalogRepository writes into the global
 * InteractionCatalog object, so each step is checked by reading InteractionCatalog.version and its
 * entries.
 */
package app.raltavik.data

import android.app.Application
import android.content.Context
import app.raltavik.TestServer
import app.raltavik.domain.InteractionCatalog
import app.raltavik.domain.InteractionType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    @Test
    fun bundledCatalogFirstThenTheServersKeptByEtag() = runBlocking {
        TestServer.start()
        val ctx: Context = RuntimeEnvironment.getApplication()
        val prefs = Prefs(ctx)
        // Empties the cache and its ETag so loadCached has to fall back to the bundled copy.
        prefs.interactionCatalogJson = null
        prefs.interactionCatalogEtag = null
        val repo = CatalogRepository(ctx, prefs, ApiClient(prefs))

        // First start, no cache: the bundled res/raw catalog.
        assertTrue(repo.loadCached())
        val bundled = InteractionCatalog.version
        val entries = InteractionCatalog.all
        assertNotNull(InteractionCatalog.def(InteractionType.FEED))

        // The server's copy (the same entries, its own version) replaces it and is cached with its ETag;
        // unchanged, it answers 304.
        prefs.interactionCatalogEtag = "\"stale\""
        // refresh returns true only when a new catalog was applied.
        assertTrue(repo.refresh())
        val served = InteractionCatalog.version
        assertNotEquals(bundled, served)
        assertEquals(entries, InteractionCatalog.all)
        // The stored ETag is the served version wrapped in quotes.
        assertEquals("\"$served\"", prefs.interactionCatalogEtag)
        // The stored ETag now matches, so the server answers 304 and refresh reports that nothing
        // changed.
        assertFalse(repo.refresh())
        assertEquals(served, InteractionCatalog.version)

        // The next start takes the cache over the bundled copy; a broken cache falls back to it.
        assertTrue(CatalogRepository(ctx, prefs, ApiClient(prefs)).loadCached())
        assertEquals(served, InteractionCatalog.version)
        // A cache with an empty interactions list is rejected, just as
        // InteractionCatalog.applyJson rejects one.
        prefs.interactionCatalogJson = "{\"interactions\":[]}"
        assertTrue(repo.loadCached())
        assertEquals(bundled, InteractionCatalog.version)
        // Falling back also clears the ETag, so the next refresh fetches a full body again.
        assertNull(prefs.interactionCatalogEtag)
    }
}
