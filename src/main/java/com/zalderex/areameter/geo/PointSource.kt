package com.zalderex.areameter.geo

/**
 * 점이 들어온 경로.
 */
enum class PointSource {
    BLUETOOTH,
    PHONE,
    MANUAL,
    /**
     * UNKNOWN is the MeasurePoint default when no source is given.
     */
    UNKNOWN
}
