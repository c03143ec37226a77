/*
 * Feeds InteractionCatalog.applyJson a small catalog and checks the filtering and lookups.
 * InteractionCatalog is a global object, and applying a catalog also sets the effects, cooldowns
 * and flags of the InteractionType enum values. Each test applies the JSON first so it starts from
 * a known state.
 */
package app.raltavik.domain

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InteractionCatalogTest {
    // The bundled res/raw/interaction_catalog.json format.
    private val json = """{"version":"t1","interactions":[
        {"wire":"feed","surface":"grid","cooldown_ms":45000,"consumable":true,"effects":{"energy":12,"bond":2}},
        {"wire":"play","surface":"grid","min_version":9999},
        {"wire":"sunlight","surface":"grid","season":"xmas"},
        {"wire":"gift","surface":"grid","playdate_gift":true},
        {"wire":"clap","surface":"sensor","sensor":"mic_clap"},
        {"wire":"tickle","surface":"gesture"},
        {"wire":"clean","surface":"object","motion":"SCRUB","sfx":"CLEAN"},
        {"wire":"hold_down","surface":"object"}
    ]}"""

    @Test
    fun applyJsonFiltersAndHydratesTheEnum() {
        // Returns true when the catalog was accepted and replaced the current one.
        assertTrue(InteractionCatalog.applyJson(json))
        assertEquals("t1", InteractionCatalog.version)
        // playdate_gift rows never enter the catalogue.
        assertNull(InteractionCatalog.def("gift"))
        // min_version and season gate the grid.
        assertEquals(listOf(InteractionType.FEED), InteractionCatalog.grid(108, emptySet()))
        assertEquals(listOf(InteractionType.FEED, InteractionType.SUNLIGHT),
            InteractionCatalog.grid(108, setOf("xmas")))
        assertEquals(listOf("clap"), InteractionCatalog.sensorRows(108, emptySet()).map { it.wire })
        // Objects without an enum value are listed as unmapped, not offered.
        assertEquals(listOf("clean"), InteractionCatalog.objects(108, emptySet()).map { it.wire })
        assertEquals(listOf("hold_down"), InteractionCatalog.getUnmappedObjectWires())
        val clean = InteractionCatalog.def(InteractionType.CLEAN)!!
        assertEquals("SCRUB" to "CLEAN", clean.motion to clean.sfx)
        // The feed row names no motion or sfx, yet it gets NOD and TALK, so defaults are filled in
        // for rows that leave them out.
        assertEquals("NOD" to "TALK", InteractionCatalog.def("feed")!!.let { it.motion to it.sfx })

        // These values are read from the enum, after applyJson has copied them from the feed row.
        assertEquals(12f, InteractionType.FEED.effect.energy)
        assertTrue(InteractionType.FEED.consumable)
        assertEquals(45_000L, InteractionType.FEED.cooldownMs)
        assertTrue(InteractionType.TICKLE.gestureOnly)
        assertTrue(InteractionType.CLEAN.isObject)
        assertEquals(InteractionType.TICKLE, InteractionType.byWire("tickle"))
        // A wire with no enum value gives null rather than throwing.
        assertNull(InteractionType.byWire("hold_down"))
    }

    @Test
    fun anEmptyOrBrokenCatalogKeepsThePreviousOne() {
        // Sets the known "t1" state that the rejected inputs below must leave in place.
        assertTrue(InteractionCatalog.applyJson(json))
        // A catalog with no interactions counts as a failure.
        assertFalse(InteractionCatalog.applyJson("""{"version":"t2","interactions":[]}"""))
        assertFalse(InteractionCatalog.applyJson("not json"))
        assertFalse(InteractionCatalog.applyJson(null))
        assertEquals("t1", InteractionCatalog.version)
        assertEquals("feed", InteractionCatalog.def(InteractionType.FEED)?.wire)
    }
}
