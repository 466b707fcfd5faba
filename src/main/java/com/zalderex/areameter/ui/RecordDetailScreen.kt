/*
 * Shows one saved record read-only, converting its stored square metres and metres into the units
 * the caller passes in. The record carries no units of its own. The shape, figures and buttons
 * mirror the measurement screen. All three buttons only forward to callbacks.
 */
package com.zalderex.areameter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalderex.areameter.data.MeasureRecord
import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.geo.LengthUnit

/** 기록 한 건의 도형과 값(현재 단위), 불러오기·삭제·뒤로. */
@Composable
fun RecordDetailScreen(
    record: MeasureRecord,
    areaUnit: AreaUnit,
    lengthUnit: LengthUnit,
    onReopen: () -> Unit,
    onDelete: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(record.displayTitle, style = MaterialTheme.typography.titleLarge)
        // With currentFix null, no live position is drawn over the stored shape. closed follows
        // the saved mode, as on the measurement screen.
        ShapeCanvas(
            points = record.points,
            currentFix = null,
            isSelfIntersecting = record.selfIntersecting,
            closed = record.mode.closed,
            modifier = Modifier
                .fillMaxWidth()
                .height(220.dp),
        )
        // Reusing Figures means a length record shows only its length, converted to the current
        // length unit.
        Figures(
            isArea = record.mode.isArea,
            areaSqM = record.areaSqM,
            perimeterM = record.perimeterM,
            lengthM = record.lengthM,
            pointCount = record.points.size,
            isSelfIntersecting = record.selfIntersecting,
            areaUnit = areaUnit,
            lengthUnit = lengthUnit,
        )
        // Reopen and delete hand the work to the caller. AppTest shows the resulting messages and
        // the refreshed list appear after these taps.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onReopen) { Text("불러오기") }
            OutlinedButton(onClick = onDelete) { Text("삭제") }
            TextButton(onClick = onBack) { Text("뒤로") }
        }
    }
}
