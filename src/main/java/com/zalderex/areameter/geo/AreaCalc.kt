/*
 * Measures an area from lat/lon points. compute projects the points onto a flat meter grid centred
 * on their centroid through LocalPlane. On that grid it finds the signed area with the shoelace
 * formula, the perimeter of the closed ring, and every pair of non-adjacent edges that cross. With
 * fewer than three points it returns only the straight-line length. pathLength and
 * dropDuplicateClosingPoint skip the projection and use LocalPlane.distanceMeters on lat/lon pairs
 * directly.
 */
package com.zalderex.areameter.geo

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * 면적/길이 계산 (centroid-local 평면 근사 + Shoelace).
 *
 * 위/경도를 meters로 변환 후, Shoelace Theorem 적용:
 *   Area = ½ | Σ (x_i * y_(i+1) − x_(i+1) * y_i) |
 */
object AreaCalc {

    /** 평면 meter 좌표에서 부호있는 면적(제곱미터). 양수=CCW, 음수=CW. 자기교차여도 값은 나옴. */
    private fun shoelace(proj: List<PlanePoint>): Double {
        // The index (i + 1) % n wraps the last vertex back to the first, which closes the ring.
        // Example: the unit square (0,0),(1,0),(1,1),(0,1) gives terms 0, 1, 1, 0, a sum of 2, and
        // an area of 1.0.
        var sum = 0.0
        val n = proj.size
        for (i in 0 until n) {
            val a = proj[i]
            val b = proj[(i + 1) % n]
            sum += a.e * b.n - b.e * a.n
        }
        return sum / 2.0
    }

    /** 포인트 → 계산 결과 */
    fun compute(points: List<MeasurePoint>): AreaResult {
        // An empty list gives an all-zero result, including an origin of 0,0.
        if (points.isEmpty()) return AreaResult()
        val origin = LocalPlane.centroidOf(points)
        val proj = LocalPlane.project(points, origin.first, origin.second)
        // One point gives a length of 0. Two points give their one-way distance as perimeterM, not
        // doubled. For example, points 3 m east and 4 m north apart give 5.
        if (proj.size < 3) {
            // 2점: 선 거리만
            val len = if (proj.size == 2) {
                val de = proj[1].e - proj[0].e
                val dn = proj[1].n - proj[0].n
                hypot(de, dn)
            } else 0.0
            return AreaResult(
                signedAreaSqM = 0.0,
                perimeterM = len,
                pointCount = proj.size,
                crossings = emptyList(),
                originLat = origin.first,
                originLon = origin.second,
            )
        }
        // The sign depends on the order of the vertices; AreaResult.areaSqM drops it with abs.
        val signed = shoelace(proj)
        // The sum includes the closing edge from the last vertex back to the first, so a 3-4-5
        // triangle gives 12.
        val perimeter = run {
            var sum = 0.0
            val n = proj.size
            for (i in 0 until n) {
                val de = proj[(i + 1) % n].e - proj[i].e
                val dn = proj[(i + 1) % n].n - proj[i].n
                sum += hypot(de, dn)
            }
            sum
        }
        val crossings = findSelfIntersections(proj)
        return AreaResult(
            signedAreaSqM = signed,
            perimeterM = perimeter,
            pointCount = proj.size,
            crossings = crossings,
            originLat = origin.first,
            originLon = origin.second,
        )
    }

    // ── 자기교차(8자형) 검출 ────────────────────────────────────────────────
    private const val EPS = 1e-9

    /**
     * 인접하지 않은 변(edge)이 서로 교차하는 쌍을 모두 찾는다.
     */
    fun findSelfIntersections(proj: List<PlanePoint>): List<SegmentCrossing> {
        val n = proj.size
        // A triangle has no pair of edges that do not share a vertex, so crossings need at least
        // four points.
        if (n < 4) return emptyList()
        val res = mutableListOf<SegmentCrossing>()
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                // 인접 변(공유 꼭짓점) 제외
                if (j == i + 1) continue
                if (i == 0 && j == n - 1) continue
                val a1 = proj[i]; val a2 = proj[(i + 1) % n]
                val b1 = proj[j]; val b2 = proj[(j + 1) % n]
                if (segmentsIntersect(a1, a2, b1, b2)) res.add(SegmentCrossing(i, j))
            }
        }
        return res
    }

    /**
     * Cross product of o→a and o→b. It is positive when b lies to the left of the direction o→a,
     * and zero when the three points are in line.
     */
    private fun cross(o: PlanePoint, a: PlanePoint, b: PlanePoint): Double =
        (a.e - o.e) * (b.n - o.n) - (a.n - o.n) * (b.e - o.e)

    /**
     * This is only a bounding-box test, so it is called only after the cross product has shown the
     * point is in line with the segment.
     */
    private fun onSegment(a: PlanePoint, b: PlanePoint, p: PlanePoint): Boolean {
        return p.e >= min(a.e, b.e) - EPS && p.e <= max(a.e, b.e) + EPS &&
            p.n >= min(a.n, b.n) - EPS && p.n <= max(a.n, b.n) + EPS
    }

    /**
     * A clear crossing needs strictly opposite signs on both segments. After that, an endpoint
     * lying on the other segment within EPS also counts, so touching or overlapping edges are
     * reported. EPS is an absolute tolerance in square meters of cross product.
     */
    private fun segmentsIntersect(a1: PlanePoint, a2: PlanePoint, b1: PlanePoint, b2: PlanePoint): Boolean {
        val d1 = cross(b1, b2, a1)
        val d2 = cross(b1, b2, a2)
        val d3 = cross(a1, a2, b1)
        val d4 = cross(a1, a2, b2)
        if (((d1 > EPS && d2 < -EPS) || (d1 < -EPS && d2 > EPS)) &&
            ((d3 > EPS && d4 < -EPS) || (d3 < -EPS && d4 > EPS))
        ) return true
        if (abs(d1) <= EPS && onSegment(b1, b2, a1)) return true
        if (abs(d2) <= EPS && onSegment(b1, b2, a2)) return true
        if (abs(d3) <= EPS && onSegment(a1, a2, b1)) return true
        if (abs(d4) <= EPS && onSegment(a1, a2, b2)) return true
        return false
    }

    // ── 길이 ───────────────────────────────────────────────────────────
    /** 좌표 순서를 따라가는 선형 길이(미터). */
    fun pathLength(points: List<MeasurePoint>): Double {
        // Follows the points as an open path with no closing edge, unlike perimeterM in compute.
        if (points.size < 2) return 0.0
        var sum = 0.0
        for (i in 0 until points.size - 1) {
            val a = points[i]; val b = points[i + 1]
            sum += LocalPlane.distanceMeters(a.lat, a.lon, b.lat, b.lon)
        }
        return sum
    }

    /**
     * 폴리곤에서 마지막 점이 첫 점과 사실상 같으면(허용오차 [toleranceM] 이내) 이를 중복으로 보고 제거.
     */
    fun dropDuplicateClosingPoint(points: List<MeasurePoint>, toleranceM: Double = 0.05): List<MeasurePoint> {
        // At most one point is removed. Example: if the last point is 0.03 m from the first, it is
        // dropped with the default 0.05 m tolerance.
        if (points.size < 3) return points
        val first = points.first(); val last = points.last()
        val d = LocalPlane.distanceMeters(first.lat, first.lon, last.lat, last.lon)
        return if (d <= toleranceM) points.dropLast(1) else points
    }
}
