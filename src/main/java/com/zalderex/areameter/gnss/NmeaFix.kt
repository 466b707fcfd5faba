package com.zalderex.areameter.gnss

/**
 * GGA 문장에서 읽는 값.
 * - quality: 0 무효, 1 단독, 2 DGPS, 3 PPS, 4 RTK Fix, 5 RTK Float, 6 추측항법
 * - diffAge: GGA 14번째 필드(초). 보정 데이터 경과시간. 없으면 null.
 * - stationId: GGA 15번째 필드. DGPS 기준국 ID. 없으면 null.
 */
data class NmeaFix(
    val utcTime: String?,
    val lat: Double,
    val lon: Double,
    val quality: Int,
    val satellites: Int,
    val hdop: Double,
    val altitude: Double,
    val geoidSeparation: Double,
    val diffAge: Double?,
    val stationId: String?,
) {
    /**
     * Any nonzero quality counts as usable, including 6 (dead reckoning) and codes outside 0–6.
     */
    val isUsable: Boolean get() = quality != 0
}
