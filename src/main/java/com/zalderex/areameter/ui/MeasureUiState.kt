package com.zalderex.areameter.ui

import com.zalderex.areameter.geo.AreaResult
import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.geo.LengthUnit
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.gnss.GnssFix

/** 계측 화면 상태. [message] 는 스낵바로 한 번 보여 준 뒤 지운다. */
data class MeasureUiState(
    val mode: MeasureMode = MeasureMode.TAP,
    val points: List<MeasurePoint> = emptyList(),
    val result: AreaResult = AreaResult(),
    val pathLengthM: Double = 0.0,
    val currentFix: GnssFix? = null,
    val isTracking: Boolean = false,
    val trackIntervalM: Double = 5.0,
    val areaUnit: AreaUnit = AreaUnit.SQUARE_METER,
    val lengthUnit: LengthUnit = LengthUnit.METER,
    val message: String? = null,
) {
    /** 면적은 점 3개, 길이는 점 2개부터 저장할 수 있다. */
    val canSave: Boolean get() = points.size >= if (mode.isArea) 3 else 2
}
