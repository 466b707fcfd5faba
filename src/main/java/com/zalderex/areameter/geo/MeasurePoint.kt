package com.zalderex.areameter.geo

/**
 * 꼭짓점 한 개.
 *
 * lat/lon 은 WGS84 위경도(소수 도) 좌표.
 */
data class MeasurePoint(
    val lat: Double,
    val lon: Double,
    val alt: Double = 0.0,
    val quality: Int = 0,
    val accuracyM: Float = 0f,
    val source: PointSource = PointSource.UNKNOWN,
    val timestampMs: Long = System.currentTimeMillis()
)
