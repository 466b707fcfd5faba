/*
 * Each unit stores how many square meters it covers. fromSqMeters divides by that, toSqMeters
 * multiplies, and format rounds to the unit's decimals with digit grouping.
 */
package com.zalderex.areameter.geo

/**
 * 면적 단위와 변환상수 정의.
 */
enum class AreaUnit(val label: String, private val sqMetersPerUnit: Double, val decimals: Int) {
    SQUARE_METER("㎡", 1.0, 2),
    PYEONG("평", 3.305785, 2),
    HECTARE("ha", 10_000.0, 4),
    SQUARE_KILOMETER("㎢", 1_000_000.0, 6),
    ACRE("ac", 4_046.8564224, 4),
    SQUARE_FEET("ft²", 0.09290304, 1),
    SQUARE_YARD("yd²", 0.83612736, 2);

    fun fromSqMeters(sqm: Double) = sqm / sqMetersPerUnit

    /** 이 단위의 값을 제곱미터로 변환 */
    fun toSqMeters(value: Double) = value * sqMetersPerUnit

    fun format(sqm: Double): String =
        "%,.${decimals}f".format(fromSqMeters(sqm))
}
