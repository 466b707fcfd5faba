package com.zalderex.areameter.ui

import com.zalderex.areameter.data.MeasureRecord

/** 저장 목록 상태. [selected] 가 있으면 상세 화면을 보인다. */
data class RecordsUiState(
    val records: List<MeasureRecord> = emptyList(),
    val loading: Boolean = false,
    val selected: MeasureRecord? = null,
)
