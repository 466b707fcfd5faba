package com.zalderex.areameter.geo

import kotlin.math.abs

/**
 * 면적 계산 결과.
 */
data class AreaResult(
    /** 부호있는 면적(제곱미터), 양수=CCW */
    val signedAreaSqM: Double = 0.0,
    /** 둘레(미터) */
    val perimeterM: Double = 0.0,
    /** 투영된 포인트 수 */
    val pointCount: Int = 0,
    /** 서로 교차하는 변 쌍 (인접 변 제외) */
    val crossings: List<SegmentCrossing> = emptyList(),
    /** 평면 투영 원점 좌표 */
    val originLat: Double = 0.0,
    val originLon: Double = 0.0,
) {
    /** 절대값 면적(제곱미터) */
    val areaSqM: Double get() = abs(signedAreaSqM)

    /** 변끼리 교차하는 폴리곤인지 */
    val isSelfIntersecting: Boolean get() = crossings.isNotEmpty()

    /** 폴리곤으로 그릴 수 있는 포인트가 3개 이상일때 */
    val isValidPolygon: Boolean get() = pointCount >= 3

    // ── 단위 변환 ─────────────────────────────────
    fun area(unit: AreaUnit): Double = unit.fromSqMeters(areaSqM)
    /**
     * With fewer than three points, perimeterM is the straight length between two points, or zero
     * for one point, so this converts that length instead.
     */
    fun perimeter(unit: LengthUnit): Double = unit.fromMeters(perimeterM)
}
