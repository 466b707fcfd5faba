/*
 * Tests NMEA handling: checksum checks, parsing GGA into a GnssFix, RMC speed, and
 * NmeaStreamBuffer. The buffer joins bytes from separate reads into whole sentences that start
 * with '$', drops other lines, and caps its size. One valid GGA sentence and one valid RMC
 * sentence serve as fixtures, and most failure cases are small edits to them.
 */
package com.zalderex.areameter.gnss

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NmeaTest {
    /**
     * A GGA fix with quality 4, 12 satellites, a differential age and a station id, so every
     * optional field is filled.
     */
    private val gga = "\$GPGGA,123519,3723.2475,N,12658.6800,E,4,12,0.9,45.0,M,19.6,M,1.2,0031*57"
    private val rmc = "\$GPRMC,123519,A,3723.2475,N,12658.6800,E,10.0,084.4,230394,,,A*4C"

    @Test
    fun parsesGgaRmcAndSentencesSplitAcrossReads() {
        assertTrue(NmeaParser.isChecksumValid(gga))
        val fix = NmeaParser.parseGga(gga)!!
        // Coordinates are degrees followed by decimal minutes, so 3723.2475 becomes 37 +
        // 23.2475/60.
        assertEquals(37 + 23.2475 / 60, fix.lat, 1e-9)
        assertEquals(126 + 58.68 / 60, fix.lon, 1e-9)
        assertEquals(4, fix.quality)
        assertEquals(12, fix.satellites)
        assertEquals(0.9, fix.hdop, 0.0)
        assertEquals(45.0, fix.altitude, 0.0)
        assertEquals(19.6, fix.geoidSeparation, 0.0)
        assertEquals(1.2, fix.diffAge!!, 0.0)
        assertEquals("0031", fix.stationId)
        assertEquals("RTK Fix", qualityLabel(fix.quality))
        // RMC speed is in knots and is converted at 0.514444 m/s per knot, so 10 knots is about
        // 5.14 m/s.
        assertEquals(10 * 0.514444, NmeaParser.parseRmcSpeedMps(rmc)!!, 1e-9)

        val buffer = NmeaStreamBuffer()
        val bytes = "$gga\r\n$rmc\r\n".toByteArray(Charsets.US_ASCII)
        // The second argument limits how many bytes are read. The first 30 bytes end in the middle
        // of the GGA sentence, so nothing is emitted until the rest arrives.
        assertEquals(emptyList<String>(), buffer.feed(bytes, 30))
        assertEquals(listOf(gga, rmc), buffer.feed(bytes.copyOfRange(30, bytes.size)))
    }

    @Test
    fun checksumMustBePresentAndMatch() {
        // A checksum is rejected when it is wrong, when it is missing, or when the leading '$' is
        // missing.
        assertFalse(NmeaParser.isChecksumValid(gga.replace("*57", "*58")))
        assertFalse(NmeaParser.isChecksumValid(gga.substringBefore('*')))
        assertFalse(NmeaParser.isChecksumValid(gga.removePrefix("$")))
        assertNull(NmeaParser.parseGga(gga.replace("*57", "*58")))
        // With requireChecksum = false, the same sentence with a bad checksum still parses.
        assertEquals(4, NmeaParser.parseGga(gga.replace("*57", "*58"), requireChecksum = false)!!.quality)
    }

    @Test
    fun ggaRejectsOtherSentencesShortOnesAndBadCoordinates() {
        assertNull(NmeaParser.parseGga(rmc))
        // A GGA sentence that stops after the satellite count has too few fields and gives null.
        assertNull(NmeaParser.parseGga("\$GPGGA,123519,3723.2475,N,12658.6800,E,1,08*72"))
        // 61 minutes is no coordinate.
        assertNull(NmeaParser.parseGga("\$GPGGA,123519,3761.0000,N,12658.6800,E,1,08,0.9,45.0,M,19.6,M,,*74"))
        // S and W make the coordinates negative. Empty differential fields become null rather than
        // zero.
        val south = NmeaParser.parseGga("\$GNGGA,123519,3723.2475,S,12658.6800,W,1,08,1.2,10.0,M,,M,,*7D")!!
        assertTrue(south.lat < 0 && south.lon < 0)
        assertNull(south.diffAge)
        assertNull(south.stationId)
        // Quality 0 marks the fix as not usable.
        assertFalse(south.copy(quality = 0).isUsable)
    }

    @Test
    fun rmcVoidGivesNoSpeed() {
        // Status V (void) gives no speed, even though the speed field holds 10.0.
        assertNull(NmeaParser.parseRmcSpeedMps("\$GPRMC,123519,V,3723.2475,N,12658.6800,E,10.0,084.4,230394,,,A*5B"))
        assertNull(NmeaParser.parseRmcSpeedMps(gga))
    }

    @Test
    fun bufferDropsNonSentenceLinesAndKeepsTheTailOnOverflow() {
        val buffer = NmeaStreamBuffer(maxBufferBytes = 200)
        // The noise line and the empty CRLF line are dropped, and only the GGA sentence is
        // returned.
        assertEquals(listOf(gga), buffer.feed("noise\n\r\n$gga\n"))
        // 300 bytes with no newline go past the 200-byte limit.
        assertEquals(emptyList<String>(), buffer.feed("$" + "x".repeat(299)))
        // Past the limit only the last half is kept, so the cut sentence loses its '$' and is dropped.
        assertEquals(listOf(gga), buffer.feed("\n$gga\n"))
    }
}
