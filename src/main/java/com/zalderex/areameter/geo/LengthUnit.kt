/*
 * Converts meters by dividing by meters per unit. For example, 1609.344 m formats as "1.0000" in
 * MILE.
 */
package com.zalderex.areameter.geo

enum class LengthUnit(val label: String, private val metersPerUnit: Double, val decimals: Int) {
    METER("m", 1.0, 2),
    KILOMETER("km", 1_000.0, 3),
    FEET("ft", 0.3048, 1),
    MILE("mi", 1_609.344, 4);

    fun fromMeters(m: Double) = m / metersPerUnit
    fun format(m: Double): String = "%,.${decimals}f".format(fromMeters(m))
}
