package com.zalderex.areameter.geo

/**
 * 기준점 대비 미터 평면 좌표. e = 동쪽+, n = 북쪽+.
 */
data class PlanePoint(val e: Double, val n: Double)
