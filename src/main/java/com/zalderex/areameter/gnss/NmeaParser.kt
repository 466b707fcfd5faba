/*
 * Parses NMEA 0183 text sentences into typed values: GGA sentences become an NmeaFix, and RMC
 * sentences yield speed over ground. Each public parser first checks the sentence type, then
 * optionally the checksum, then splits the fields and converts them. Coordinates go through
 * parseDegreesMinutes. qualityLabel maps GGA quality codes to display labels.
 */
package com.zalderex.areameter.gnss

import java.util.Locale

/**
 * NMEA 0183 문장 파서.
 *
 * - GGA: 위도/경도/고도/품질/위성수/HDOP + diff_age + 기준국ID 추출
 * - RMC: 속도 추출 (knots → m/s)
 * - checksum 검증 지원
 */
object NmeaParser {

    /**
     * One knot is 1852 m per 3600 s, which is about 0.514444 m/s.
     */
    private const val KNOT_TO_MPS = 0.514_444

    /** `*HH` checksum 검증. checksum이 없거나 맞지 않으면 false. */
    fun isChecksumValid(sentence: String): Boolean {
        val s = sentence.trim()
        val star = s.lastIndexOf('*')
        // The sentence needs a leading '$' and two characters after the last '*' for the hex
        // checksum.
        if (!s.startsWith("$") || star < 1 || star + 3 > s.length) return false
        var xor = 0
        // XOR runs over every character strictly between '$' and '*'.
        for (i in 1 until star) xor = xor xor s[i].code
        val given = s.substring(star + 1, star + 3).toIntOrNull(16) ?: return false
        return xor == given
    }

    /** 문장 타입(GGA/RMC 등) 또는 null. */
    private fun sentenceType(sentence: String): String? {
        val body = sentence.trim().removePrefix("$")
        if (body.length < 5) return null
        // Skips the two-character talker prefix, so both GPGGA and GNGGA give "GGA".
        return body.substring(2, 5).uppercase(Locale.ROOT)
    }

    /** checksum 제거 후 콤마 분리. */
    private fun fields(sentence: String): List<String> {
        val s = sentence.trim().removePrefix("$")
        val star = s.lastIndexOf('*')
        // split keeps empty fields, so each value stays at its positional index even when blank.
        val body = if (star >= 0) s.substring(0, star) else s
        return body.split(',')
    }

    fun parseGga(sentence: String, requireChecksum: Boolean = true): NmeaFix? {
        if (sentenceType(sentence) != "GGA") return null
        if (requireChecksum && !isChecksumValid(sentence)) return null
        val f = fields(sentence)
        // Indices up to 9 must exist. Later fields (11, 13, 14) fall back to 0.0 or null when
        // absent.
        if (f.size < 10) return null
        val lat = parseDegreesMinutes(f.getOrNull(2), f.getOrNull(3)) ?: return null
        val lon = parseDegreesMinutes(f.getOrNull(4), f.getOrNull(5)) ?: return null
        return NmeaFix(
            utcTime = f.getOrNull(1)?.takeIf { it.isNotBlank() },
            lat = lat,
            lon = lon,
            quality = f.getOrNull(6)?.toIntOrNull() ?: 0,
            satellites = f.getOrNull(7)?.toIntOrNull() ?: 0,
            hdop = f.getOrNull(8)?.toDoubleOrNull() ?: 0.0,
            altitude = f.getOrNull(9)?.toDoubleOrNull() ?: 0.0,
            geoidSeparation = f.getOrNull(11)?.toDoubleOrNull() ?: 0.0,
            diffAge = f.getOrNull(13)?.toDoubleOrNull(),
            stationId = f.getOrNull(14)?.takeIf { it.isNotBlank() },
        )
    }

    /** RMC에서 속도(m/s)만 추출. 유효(A)하지 않으면 null. */
    fun parseRmcSpeedMps(sentence: String, requireChecksum: Boolean = true): Double? {
        if (sentenceType(sentence) != "RMC") return null
        if (requireChecksum && !isChecksumValid(sentence)) return null
        val f = fields(sentence)
        if (f.size < 8) return null
        // Field 2 is the status, and any value but "A" gives null. For example, 10 knots in field
        // 7 becomes 5.14444 m/s.
        if (f.getOrNull(2) != "A") return null
        return f.getOrNull(7)?.toDoubleOrNull()?.times(KNOT_TO_MPS)
    }

    /** NMEA의 ddmm.mmmm / dddmm.mmmm 좌표를 십진 각도로. */
    private fun parseDegreesMinutes(value: String?, hemisphere: String?): Double? {
        if (value.isNullOrBlank() || hemisphere.isNullOrBlank()) return null
        val dot = value.indexOf('.')
        // The two digits before the dot are whole minutes. For example, "3723.2475" gives 37 +
        // 23.2475/60 ≈ 37.387458, and "12158.3416" gives 121 + 58.3416/60.
        val degDigits = if (dot >= 0) dot - 2 else value.length - 2
        if (degDigits < 1) return null
        val deg = value.substring(0, degDigits).toDoubleOrNull() ?: return null
        val min = value.substring(degDigits).toDoubleOrNull() ?: return null
        // Rejects minutes outside the range 0 to under 60, such as "3760.0".
        if (min < 0.0 || min >= 60.0) return null
        val decimal = deg + min / 60.0
        return when (hemisphere.uppercase(Locale.ROOT)) {
            "N", "E" -> decimal
            "S", "W" -> -decimal
            else -> null
        }
    }
}

/**
 * Codes outside 0–8 show a dash.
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
