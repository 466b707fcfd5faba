/*
 * Lists saved records as clickable rows. RecordsUiState decides whether a loading line, an empty
 * line or the list itself is shown. Rows keep the order of state.records. Each row converts its
 * stored metric value into the units passed in, so changing a unit on the measurement screen
 * changes the list too.
 */
package com.zalderex.areameter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalderex.areameter.data.MeasureRecord
import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.geo.LengthUnit

/** 저장된 기록 목록 (저장소가 준 순서, 최신순). 각 줄은 제목과 현재 단위의 값. */
@Composable
fun RecordsScreen(
    state: RecordsUiState,
    areaUnit: AreaUnit,
    lengthUnit: LengthUnit,
    onOpen: (MeasureRecord) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("뒤로") }
            Text("저장된 기록", style = MaterialTheme.typography.titleLarge)
        }
        when {
            // Loading is checked before emptiness, so an empty list still shows the loading line
            // until loading turns false.
            state.loading -> Text("불러오는 중…", color = AreaColors.muted)
            state.records.isEmpty() -> Text("저장된 기록이 없습니다", color = AreaColors.muted)
            else -> LazyColumn {
                // fileName is the item key, so each listed record needs a distinct file name.
                items(state.records, key = { it.fileName }) { record ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpen(record) }
                            .padding(vertical = 12.dp),
                    ) {
                        Text(record.displayTitle)
                        // Shows only the area or only the length, chosen by mode, without the
                        // prefix that Figures adds. AppTest waits for this bare value.
                        Text(
                            if (record.mode.isArea) areaText(record.areaSqM, areaUnit) else lengthText(record.lengthM, lengthUnit),
                            style = NumericStyle,
                        )
                    }
                    HorizontalDivider(color = AreaColors.hairline)
                }
            }
        }
    }
}
