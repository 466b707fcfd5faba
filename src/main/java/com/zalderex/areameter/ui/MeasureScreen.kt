/*
 * Lays out the stateless measurement screen from a MeasureUiState and forwards every tap to a
 * callback. Its only own state is the scroll position. Figures and the text helpers are shared
 * with the record screens, so all three format numbers the same way. Choices turns any list of
 * options into a row of chips, highlighting the one equal to the current value.
 */
package com.zalderex.areameter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.geo.LengthUnit
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.gnss.qualityLabel

/** 트랙 간격 선택지(미터). */
private val TRACK_INTERVALS_M = listOf(1.0, 2.0, 5.0, 10.0, 20.0)

/**
 * Both helpers put the unit's label after the unit's own formatting. AppTest builds its expected
 * strings the same way, for example a formatted number followed by ㎡ for square metres.
 */
internal fun areaText(sqm: Double, unit: AreaUnit) = "${unit.format(sqm)} ${unit.label}"
internal fun lengthText(m: Double, unit: LengthUnit) = "${unit.format(m)} ${unit.label}"

/** 계측 화면: 측정 방식, 도형, 현재 위치, 결과, 점 편집·추적·저장·단위·캡처·기록 조작. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MeasureScreen(
    state: MeasureUiState,
    onSetMode: (MeasureMode) -> Unit,
    onAddPoint: () -> Unit,
    onUndo: () -> Unit,
    onClearAll: () -> Unit,
    onToggleTracking: () -> Unit,
    onSetTrackInterval: (Double) -> Unit,
    onSave: () -> Unit,
    onSetAreaUnit: (AreaUnit) -> Unit,
    onSetLengthUnit: (LengthUnit) -> Unit,
    onCapture: () -> Unit,
    onOpenRecords: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The whole column scrolls, so on short screens the controls below the 240 dp canvas stay
    // reachable.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Choices(MeasureMode.entries, state.mode, { it.label }, onSetMode)
        // The live fix is passed alongside the points. AppTest finds the survey-coloured position
        // dot in a capture taken with a fix but no points.
        ShapeCanvas(
            points = state.points,
            currentFix = state.currentFix,
            isSelfIntersecting = state.result.isSelfIntersecting,
            closed = state.mode.closed,
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp),
        )
        // Shown only once a fix exists. For example, 37.5665, 126.978 with 3 m accuracy and
        // quality 1 reads 37.566500, 126.978000 · ±3.0 m · 단독측위.
        state.currentFix?.let { fix ->
            Text(
                "%.6f, %.6f · ±%.1f m · %s".format(fix.lat, fix.lon, fix.accuracyM, qualityLabel(fix.quality)),
                style = NumericStyle,
            )
        }
        // Every value is passed in, and Figures decides from isArea which ones appear.
        Figures(
            isArea = state.mode.isArea,
            areaSqM = state.result.areaSqM,
            perimeterM = state.result.perimeterM,
            lengthM = state.pathLengthM,
            pointCount = state.points.size,
            isSelfIntersecting = state.result.isSelfIntersecting,
            areaUnit = state.areaUnit,
            lengthUnit = state.lengthUnit,
        )
        // FlowRow wraps the buttons onto another line when they do not fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAddPoint) { Text("점 추가") }
            OutlinedButton(onClick = onUndo) { Text("되돌리기") }
            OutlinedButton(onClick = onClearAll) { Text("모두 지우기") }
            // One button both starts and stops tracking; its label is chosen from isTracking.
            Button(onClick = onToggleTracking) { Text(if (state.isTracking) "추적 중지" else "추적 시작") }
        }
        Text("트랙 간격", style = MaterialTheme.typography.labelSmall)
        // toInt truncates the label, so 5.0 shows as 5 m. A chip is highlighted only when
        // trackIntervalM exactly equals a list entry, so any other value leaves no chip selected.
        Choices(TRACK_INTERVALS_M, state.trackIntervalM, { "${it.toInt()} m" }, onSetTrackInterval)
        Text("면적 단위", style = MaterialTheme.typography.labelSmall)
        Choices(AreaUnit.entries, state.areaUnit, { it.label }, onSetAreaUnit)
        Text("길이 단위", style = MaterialTheme.typography.labelSmall)
        Choices(LengthUnit.entries, state.lengthUnit, { it.label }, onSetLengthUnit)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Save is always enabled. With too few points the tap produces a message instead, as
            // AppTest expects.
            Button(onClick = onSave) { Text("저장") }
            OutlinedButton(onClick = onOpenRecords) { Text("기록") }
            OutlinedButton(onClick = onCapture) { Text("캡처") }
        }
    }
}

/** 면적과 둘레(길이 측정이면 길이), 점 수, 자기교차 경고. 계측 화면과 기록 상세가 함께 쓴다. */
@Composable
internal fun Figures(
    isArea: Boolean,
    areaSqM: Double,
    perimeterM: Double,
    lengthM: Double,
    pointCount: Int,
    isSelfIntersecting: Boolean,
    areaUnit: AreaUnit,
    lengthUnit: LengthUnit,
) {
    // Area mode shows area and perimeter; length mode shows only the length, and the area and
    // perimeter values are ignored.
    if (isArea) {
        Text("면적 ${areaText(areaSqM, areaUnit)}", style = MaterialTheme.typography.headlineMedium)
        Text("둘레 ${lengthText(perimeterM, lengthUnit)}")
    } else {
        Text("길이 ${lengthText(lengthM, lengthUnit)}", style = MaterialTheme.typography.headlineMedium)
    }
    Text("점 ${pointCount}개", color = AreaColors.muted)
    // The warning appears only while the flag is set, so it disappears once the crossing edge is
    // undone.
    if (isSelfIntersecting) Text("변이 서로 교차합니다", color = AreaColors.warning)
}

/** 선택지 중 하나를 고르는 칩 줄. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun <T> Choices(options: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    // Selection is decided with ==, so enum entries match by identity and doubles by value. Each
    // chip calls onSelect with its own option, even when it is already selected.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(label(option)) })
        }
    }
}
