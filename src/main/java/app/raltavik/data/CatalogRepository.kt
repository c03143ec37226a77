/*
 * Chooses the interaction catalog: loadCached applies the copy in Prefs or, failing that, the
 * bundled raw resource. refresh later replaces it with a server copy fetched conditionally by
 * ETag. The cached JSON and its ETag live in Prefs as a pair and are only written or cleared
 * together.
 */
package app.raltavik.data

import android.content.Context
import app.raltavik.R
import app.raltavik.domain.InteractionCatalog

/**
 * Keeps [InteractionCatalog] current without an app update.
 *
 * Resolution order on startup ([loadCached], synchronous, no network):
 *   1. the disk cache from a previous successful refresh;
 *   2. the baked `res/raw/interaction_catalog.json` — so a first launch (no cache,
 *      offline) still has a catalog.
 *
 * Then [refresh] fetches the server copy with its ETag and applies + persists it only
 * if it validates. A bad fetch can never make things worse than the cached/baked
 * baseline.
 */
class CatalogRepository(
    private val ctx: Context,
    private val prefs: Prefs,
    private val api: ApiClient,
) {
    /** Apply the best locally-available catalog. Returns true if one loaded. */
    fun loadCached(): Boolean {
        // A null or rejected cache is wiped along with its ETag, so refresh never sends an ETag
        // for a catalog that isn't in effect.
        if (InteractionCatalog.applyJson(prefs.interactionCatalogJson)) return true
        // Stale/absent cache → fall back to the baked bundled copy.
        prefs.interactionCatalogJson = null
        prefs.interactionCatalogEtag = null
        return InteractionCatalog.applyJson(bakedJson())
    }

    private fun bakedJson(): String? = runCatching {
        ctx.resources.openRawResource(R.raw.interaction_catalog)
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()

    /**
     * Fetch the newest catalog. Returns true if a newer one was applied and persisted.
     * A 304 or any failure leaves the current catalog (cached or baked) untouched.
     */
    suspend fun refresh(): Boolean {
        val res = runCatching { api.fetchInteractionCatalog(prefs.interactionCatalogEtag) }
            .getOrNull() ?: return false
        if (res.notModified || res.json == null) return false
        if (!InteractionCatalog.applyJson(res.json)) return false // failed validation
        // Persisting only after applyJson accepts the JSON means the cache always holds JSON that
        // validated.
        prefs.interactionCatalogJson = res.json
        prefs.interactionCatalogEtag = res.etag
        return true
    }
}
