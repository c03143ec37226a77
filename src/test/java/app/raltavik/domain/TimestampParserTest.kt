/*
 * Checks that TimestampParser applies a numeric UTC offset and keeps the milliseconds:
 * 12:00:00.250 at +02:00 is 10:00:00.250 UTC, and without the fraction the result is 250 ms
 * earlier.
 */
package app.raltavik.domain

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class TimestampParserTest {

    @Test
    fun aNumericOffsetMovesTheInstant() {
        val utc = Instant.parse("2026-03-01T10:00:00.250Z").toEpochMilli()
        assertEquals(utc, TimestampParser.parse("2026-03-01T12:00:00.250+02:00"))
        assertEquals(utc - 250, TimestampParser.parse("2026-03-01T12:00:00+02:00"))
    }
}
