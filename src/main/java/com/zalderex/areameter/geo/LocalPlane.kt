package com.zalderex.areameter.geo

import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * WGS84 위경도를 지역 직각좌표(평면 미터)로 내린다.
 *
 * 기준점 대비 상대 좌표이며, 기준점 위도에서의 자오선/묘유선 곡률반경을
 * 써서 타원체 위의 거리를 평면 거리로 근사한다.
 */
object LocalPlane {

    private const val A = 6378137.0
    // WGS84 편평률
    private const val F = 0.0033528106647474805

    // 제1 이심률의 제곱
    private const val E2 = F * (2 - F)

    /**
     * At the equator this gives A*(1-E2) ≈ 6,335,439 m, about 110,574 m per degree of latitude.
     */
    private val meridionalRadius = { latRad: Double ->
        val s = sin(latRad)
        A * (1 - E2) / (1 - E2 * s * s).pow(1.5)
    }

    private val primeVerticalRadius = { latRad: Double ->
        val s = sin(latRad)
        A / sqrt(1 - E2 * s * s)
    }

    /** 원점(originLat, originLon) 기준으로 점들을 미터 평면에 투영한다. */
    fun project(
        points: List<MeasurePoint>,
        originLat: Double,
        originLon: Double
    ): List<PlanePoint> {
        val latRad = Math.toRadians(originLat)
        // Radii are taken once at the origin latitude, so error grows with north-south distance
        // from it.
        val m = meridionalRadius(latRad)
        // East scale shrinks by cos(latitude): one degree of longitude spans fewer metres away
        // from the equator.
        val n = primeVerticalRadius(latRad) * cos(latRad)
        return points.map { p ->
            PlanePoint(
                e = Math.toRadians(p.lon - originLon) * n,
                n = Math.toRadians(p.lat - originLat) * m
            )
        }
    }

    /** 단일 위경도를 같은 원점 기준 미터 평면 좌표로 투영한다. */
    fun project(
        lat: Double,
        lon: Double,
        originLat: Double,
        originLon: Double
    ): PlanePoint {
        val latRad = Math.toRadians(originLat)
        return PlanePoint(
            e = Math.toRadians(lon - originLon) * primeVerticalRadius(latRad) * cos(latRad),
            n = Math.toRadians(lat - originLat) * meridionalRadius(latRad)
        )
    }

    /** 평면 투영의 기준점으로 쓸 중심(산술평균)을 구한다. */
    fun centroidOf(points: List<MeasurePoint>): Pair<Double, Double> {
        // An empty list would divide zero by zero and return NaN.
        require(points.isNotEmpty()) { "빈 점 목록" }
        val lat = points.sumOf { it.lat } / points.size
        val lon = points.sumOf { it.lon } / points.size
        return lat to lon
    }

    /** 두 위경도 사이 거리(미터). */
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val latRad = Math.toRadians((lat1 + lat2) / 2)
        val dn = Math.toRadians(lat2 - lat1) * meridionalRadius(latRad)
        val de = Math.toRadians(lon2 - lon1) * primeVerticalRadius(latRad) * cos(latRad)
        return hypot(de, dn)
    }
}
