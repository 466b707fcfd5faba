package com.zalderex.areameter.geo

/**
 * 측정 방식. closed 가 참이면 닫힌 다각형(면적 측정), 거짓이면 길이 측정이다.
 */
enum class MeasureMode(val label: String, val shortLabel: String, val closed: Boolean) {
    TRACK("자동트랙", "둘레돌기", true),
    TAP("타점면적", "타점면적", true),
    LENGTH("길이측정", "길이측정", false);

    /**
     * isArea mirrors closed, so TRACK and TAP both count as area.
     */
    val isArea: Boolean get() = closed
}
