@file:JvmName("NmeaParserKt")

package com.zalderex.areameter.gnss

/**
 * Covers codes 0–8; any other value shows a dash.
 */
fun qualityLabel(quality: Int): String = when (quality) {
    1 -> "단독측위"
    2 -> "DGPS"
    4 -> "RTK Fix"
    5 -> "RTK Float"
    6 -> "추측항법"
    0 -> "무효"
    3 -> "PPS"
    7 -> "수동입력"
    8 -> "시뮬레이션"
    else -> "—"
}
