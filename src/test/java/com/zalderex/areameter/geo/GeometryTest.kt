/*
 * Checks the geodesy and measuring math on a square 0.001° on each side at the equator, whose side
 * lengths are known in metres. AreaCalc gives area, signed area, perimeter, path length and
 * self-crossings. LocalPlane projects latitude/longitude onto a flat east/north plane around a
 * centre. The unit enums convert and format values. The default locale is switched to US and then
 * restored, so the expected strings use '.' for decimals and ',' for grouping.
 */
package com.zalderex.areameter.geo

import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class GeometryTest {
    private val locale = Locale.getDefault()
    @Before fun englishNumbers() = Locale.setDefault(Locale.US)
    @After fun restoreLocale() = Locale.setDefault(locale)

    // 0.001° on each side at the equator: 111.3195 m east, 110.5743 m north.
    private val east = 111.31949
    private val north = 110.57428
    /**
     * Points are (lat, lon), so the ring runs east, north, west and back, which is
     * counterclockwise.
     */
    private val square = listOf(MeasurePoint(0.0, 0.0), MeasurePoint(0.0, 0.001), MeasurePoint(0.001, 0.001), MeasurePoint(0.001, 0.0))
    /**
     * Builds PlanePoint values from (east, north) pairs so crossing tests can use plain metre
     * coordinates.
     */
    private fun plane(vararg en: Pair<Double, Double>) = en.map { (e, n) -> PlanePoint(e, n) }

    @Test
    fun measuresASquareAndConvertsUnits() {
        val result = AreaCalc.compute(square)
        assertEquals(east * north, result.areaSqM, 0.01)
        assertTrue(result.signedAreaSqM > 0)
        assertEquals(2 * (east + north), result.perimeterM, 1e-3)
        assertTrue(result.crossings.isEmpty())
        // An open path has no closing edge, so it measures east + north + east.
        assertEquals(2 * east + north, AreaCalc.pathLength(square), 1e-3)
        assertEquals(square, AreaCalc.dropDuplicateClosingPoint(square + MeasurePoint(0.0, 0.0)))

        // The centroid is the plain mean of the four corners, given as (lat, lon).
        assertEquals(0.0005 to 0.0005, LocalPlane.centroidOf(square))
        // Arguments are the point's lat and lon followed by the centre's, so the corner sits half
        // a side east and half a side north.
        val corner = LocalPlane.project(0.001, 0.001, 0.0005, 0.0005)
        assertEquals(east / 2, corner.e, 1e-3)
        assertEquals(north / 2, corner.n, 1e-3)
        assertEquals(corner, LocalPlane.project(square, 0.0005, 0.0005)[2])
        assertEquals(north, LocalPlane.distanceMeters(0.0, 0.0, 0.001, 0.0), 1e-3)

        // The formats use a fixed number of decimals per unit, for example 12,345.678 m² is
        // 1.2345678 ha, shown as 1.2346. One metre is about 3.28 ft, shown as 3.3.
        assertEquals(302.5, AreaUnit.PYEONG.fromSqMeters(1000.0), 0.01)
        assertEquals(1000.0, AreaUnit.PYEONG.toSqMeters(AreaUnit.PYEONG.fromSqMeters(1000.0)), 1e-9)
        assertEquals("12,345.68", AreaUnit.SQUARE_METER.format(12345.678))
        assertEquals("1.2346", AreaUnit.HECTARE.format(12345.678))
        assertEquals("1.0000", LengthUnit.MILE.format(1609.344))
        assertEquals("3.3", LengthUnit.FEET.format(1.0))
    }

    @Test
    fun fewPointsGiveNoAreaAndTwoGiveTheirDistance() {
        // An empty list gives the default AreaResult. Two points give no area, and their perimeter
        // is the single edge, not a round trip.
        assertEquals(AreaResult(), AreaCalc.compute(emptyList()))
        val two = AreaCalc.compute(square.take(2))
        assertEquals(0.0, two.areaSqM, 0.0)
        assertEquals(east, two.perimeterM, 1e-3)
        assertEquals(0.0, AreaCalc.pathLength(square.take(1)), 0.0)
    }

    @Test
    fun clockwiseRingHasNegativeSignedArea() {
        // Reversing the ring flips the sign of the signed area but keeps the same absolute area.
        val cw = AreaCalc.compute(square.reversed())
        assertTrue(cw.signedAreaSqM < 0)
        assertEquals(AreaCalc.compute(square).areaSqM, cw.areaSqM, 1e-6)
    }

    @Test
    fun crossingsSkipNeighboursAndCountTouches() {
        // In a triangle every pair of edges is adjacent, and adjacent edges are never reported
        // even though they share a vertex.
        assertEquals(emptyList<SegmentCrossing>(), AreaCalc.findSelfIntersections(plane(0.0 to 0.0, 10.0 to 0.0, 0.0 to 10.0)))
        // Bow tie: edge 1 (10,0)-(0,10) crosses edge 3 (10,10)-(0,0).
        val bowTie = plane(0.0 to 0.0, 10.0 to 0.0, 0.0 to 10.0, 10.0 to 10.0)
        assertEquals(listOf(SegmentCrossing(1, 3)), AreaCalc.findSelfIntersections(bowTie))
        // The fourth vertex lies on edge 0, which only touches it.
        val touching = plane(0.0 to 0.0, 10.0 to 0.0, 10.0 to 10.0, 5.0 to 0.0, 0.0 to 5.0)
        // This is checked by membership, not equality, so other reports at the shared vertex do
        // not matter.
        assertTrue(SegmentCrossing(0, 2) in AreaCalc.findSelfIntersections(touching))
        // The order (0,0), (0,0.001), (0.001,0), (0.001,0.001) makes two edges of the square
        // cross.
        assertTrue(AreaCalc.compute(square.take(2) + square[3] + square[2]).isSelfIntersecting)
    }

    @Test
    fun closingPointIsDroppedOnlyWithinTolerance() {
        // An offset of 0.0000003° is about 3 cm and is dropped. An offset of 0.00001° is about 1.1
        // m, so the same list instance is returned.
        val near = square + MeasurePoint(0.0000003, 0.0)
        assertEquals(square, AreaCalc.dropDuplicateClosingPoint(near))
        val far = square + MeasurePoint(0.00001, 0.0)
        assertSame(far, AreaCalc.dropDuplicateClosingPoint(far))
        // A two-point list is returned unchanged even when both points are the same.
        val two = square.take(1) + square.take(1)
        assertSame(two, AreaCalc.dropDuplicateClosingPoint(two))
    }

    @Test(expected = IllegalArgumentException::class)
    fun centroidOfNothingFails() {
        LocalPlane.centroidOf(emptyList())
    }
}
