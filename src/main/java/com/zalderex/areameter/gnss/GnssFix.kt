package com.zalderex.areameter.gnss

import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.geo.PointSource

/**
 * 측위 결과. 위치·정확도·품질, 사용/가시 위성 수를 담는다.
 */
data class GnssFix(
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val accuracyM: Float,
    val quality: Int,
    val satellitesUsed: Int,
    val satellitesVisible: Int,
    val source: PointSource,
    val timeMs: Long,
) {
    /** MeasurePoint로 변환. */
    fun toMeasurePoint(): MeasurePoint = MeasurePoint(lat, lon, alt, quality, accuracyM, source, timeMs)
}
