/*
 * Round-trips playdate codes through PlaydateGlyph's color strip and bit forms. It checks the
 * framing cells, recovery of a single lost cell through parity, and the CRC catching a flipped
 * bit.
 */
package app.raltavik.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaydateGlyphTest {
    /**
     * Drops the leading frame cell and keeps the DATA_CELLS cells that follow it, which is what
     * the color decoders take.
     */
    private fun dataCells(strip: IntArray) = strip.copyOfRange(1, 1 + PlaydateGlyph.DATA_CELLS)

    @Test
    fun encodedStripDecodesBackToTheCode() {
        for (code in listOf("K7QZ", "BCDE", "M3PT")) {
            val strip = PlaydateGlyph.encode(code)
            assertEquals(PlaydateGlyph.COLOR_TOP_START, strip.first())
            assertEquals(PlaydateGlyph.COLOR_TOP_END, strip.last())
            assertEquals(code, PlaydateGlyph.decodeColors(dataCells(strip)))
            // The adaptive decoder must agree with the plain one on a clean strip.
            assertEquals(code, PlaydateGlyph.decodeColorsAdaptive(dataCells(strip)))
            assertEquals(code, PlaydateGlyph.decodeBits(PlaydateGlyph.bitsFor(code)))
        }
        // Codes are read case-insensitively.
        assertEquals("K7QZ", PlaydateGlyph.decodeBits(PlaydateGlyph.bitsFor("k7qz")))
    }

    @Test
    fun oneUnreadableCellIsRecoveredFromParityTwoAreNot() {
        val cells = dataCells(PlaydateGlyph.encode("HX4M", topStrip = false))
        // A single unreadable cell can be rebuilt from parity.
        cells[5] = PlaydateGlyph.COLOR_UNKNOWN
        assertEquals("HX4M", PlaydateGlyph.decodeColors(cells))
        // With a second cell unreadable, the decoder gives null rather than a guess.
        cells[17] = PlaydateGlyph.COLOR_UNKNOWN
        assertNull(PlaydateGlyph.decodeColors(cells))
    }

    @Test
    fun aFlippedBitFailsTheCrc() {
        val bits = PlaydateGlyph.bitsFor("HX4M")
        // Flips bit 3 between 0 and 1.
        bits[3] = 1 - bits[3]
        assertNull(PlaydateGlyph.decodeBits(bits))
    }
}
