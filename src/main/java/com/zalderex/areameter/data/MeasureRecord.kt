/*
 * Holds one saved measurement and derives two strings from its stored milliseconds: a display
 * title and a timestamped .json file name.
 */
package com.zalderex.areameter.data

import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 저장된 측정 기록 한 건. [fileName] 은 [RecordStore] 안의 파일 이름이다.
 */
data class MeasureRecord(
    val fileName: String,
    val createdAtMs: Long,
    val mode: MeasureMode,
    val points: List<MeasurePoint>,
    val areaSqM: Double,
    val perimeterM: Double,
    val lengthM: Double,
    val selfIntersecting: Boolean,
) {
    /** 목록과 메시지에 쓰는 제목: 측정 방식과 저장 시각. */
    val displayTitle: String
        get() = "${mode.label} ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(createdAtMs))}"

    /**
     * Locale.US keeps file names in ASCII digits. The display title instead uses the device locale
     * and time zone, so the same record can show a different title on another device.
     */
    companion object {
        /** 저장 시각으로 만든 파일 이름. [RecordStore.list] 가 읽는 `.json` 으로 끝난다. */
        fun newFileName(millis: Long): String =
            "record_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(millis))}.json"
    }
}
