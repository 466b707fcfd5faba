/*
 * Keeps a live measurement built from position fixes and manages saved measurement records,
 * exposing each through its own state flow. Each fix from the source becomes the current fix and,
 * while tracking is on, may append a point. Adding, undoing and restoring points go through
 * withPoints, so the area result and path length are recomputed together. Saving, listing and
 * deleting call the store on the IO dispatcher inside viewModelScope. After saving or deleting,
 * the record list is reloaded and a message is posted, which stays in state until clearMessage.
 */
package com.zalderex.areameter.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.zalderex.areameter.data.MeasureRecord
import com.zalderex.areameter.data.RecordStore
import com.zalderex.areameter.geo.AreaCalc
import com.zalderex.areameter.geo.AreaResult
import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.geo.LengthUnit
import com.zalderex.areameter.geo.LocalPlane
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.gnss.GnssFix
import com.zalderex.areameter.gnss.PositionSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 계측 상태 + 기록 저장/불러오기/삭제를 모두 담당한다.
 */
class MeasureViewModel(
    private val source: PositionSource,
    private val store: RecordStore,
) : ViewModel() {

    private val _state = MutableStateFlow(MeasureUiState())
    val state: StateFlow<MeasureUiState> = _state.asStateFlow()

    private val _records = MutableStateFlow(RecordsUiState())
    val records: StateFlow<RecordsUiState> = _records.asStateFlow()

    init {
        // 측위 업데이트 수신
        viewModelScope.launch {
            source.fix.collect { fix ->
                _state.update { it.copy(currentFix = fix) }
                // The tracking check runs after the state update, and autoAppend reads the points
                // and interval from the current state.
                if (fix != null && _state.value.isTracking) autoAppend(fix)
            }
        }
    }

    // ---------- 측위 ----------

    fun startPositioning() = source.start()
    fun stopPositioning() = source.stop()

    /**
     * Choosing the mode already set returns the state unchanged, so tracking keeps running. A
     * different mode stops tracking but keeps the existing points and results.
     */
    fun setMode(mode: MeasureMode) = _state.update {
        // 모드 전환 시 트래킹은 멈춘다.
        if (it.mode != mode) it.copy(mode = mode, isTracking = false) else it
    }

    fun setAreaUnit(unit: AreaUnit) = _state.update { it.copy(areaUnit = unit) }
    fun setLengthUnit(unit: LengthUnit) = _state.update { it.copy(lengthUnit = unit) }

    fun setTrackInterval(meters: Double) =
        _state.update { it.copy(trackIntervalM = meters) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    // ---------- 점 편집 ----------

    /** 현재 위치를 꼭짓점으로 추가 */
    fun addPoint() {
        val fix = _state.value.currentFix
        if (fix == null) {
            notify("측위 신호를 기다리는 중입니다")
            return
        }
        appendPoint(fix.toMeasurePoint())
    }

    /** 마지막 점 제거 */
    fun undo() = _state.update {
        // An empty list leaves the state untouched. Otherwise, for example, 3 points become 2 and
        // the area and length are recomputed from those 2.
        if (it.points.isEmpty()) it else withPoints(it, it.points.dropLast(1))
    }

    /** 모든 점 삭제 */
    fun clearAll() = _state.update {
        // Resets the result and path length directly instead of through withPoints, and stops
        // tracking.
        it.copy(points = emptyList(), result = AreaResult(), pathLengthM = 0.0, isTracking = false)
    }

    /** 추적 켜기/끄기. 켜면 현재 위치부터 자동으로 점을 추가한다. */
    fun toggleTracking() {
        val s = _state.value
        // Only switching tracking on needs a fix; switching it off always goes through.
        if (!s.isTracking && s.currentFix == null) {
            notify("측위 신호를 기다리는 중입니다")
            return
        }
        _state.update { it.copy(isTracking = !it.isTracking) }
        // s is the snapshot taken before the toggle, so the first tracked point uses the fix that
        // was current when tracking was switched on.
        if (_state.value.isTracking) s.currentFix?.let { autoAppend(it) }
    }

    /** 마지막 점에서 간격 이상 이동했을 때만 새 점을 추가한다. */
    private fun autoAppend(fix: GnssFix) {
        val s = _state.value
        val last = s.points.lastOrNull()
        if (last != null) {
            // With an empty list this is skipped, so the first point is always added. With an
            // interval of 5.0 m, a move of 3.2 m returns without adding, while 5.0 m or more
            // appends.
            val moved = LocalPlane.distanceMeters(last.lat, last.lon, fix.lat, fix.lon)
            if (moved < s.trackIntervalM) return
        }
        appendPoint(fix.toMeasurePoint())
    }

    private fun appendPoint(point: MeasurePoint) =
        _state.update { withPoints(it, it.points + point) }

    /** 점 리스트를 교체하면서 결과를 재계산한다. */
    private fun withPoints(s: MeasureUiState, newPoints: List<MeasurePoint>): MeasureUiState =
        s.copy(
            points = newPoints,
            result = AreaCalc.compute(newPoints),
            pathLengthM = AreaCalc.pathLength(newPoints),
        )

    private fun notify(text: String) = _state.update { it.copy(message = text) }

    // ---------- 저장 / 불러오기 / 삭제 ----------

    /** 현재 계측을 기록으로 저장한다. */
    fun saveCurrent() {
        val s = _state.value
        // The message says three points are needed for area modes and two otherwise.
        if (!s.canSave) {
            notify(if (s.mode.isArea) "면적을 저장하려면 점이 3개 이상 필요합니다"
                   else "길이를 저장하려면 점이 2개 이상 필요합니다")
            return
        }
        // One timestamp feeds both the file name and the creation time.
        val now = System.currentTimeMillis()
        val record = MeasureRecord(
            fileName = MeasureRecord.newFileName(now),
            createdAtMs = now,
            mode = s.mode,
            points = s.points,
            areaSqM = if (s.mode.isArea) s.result.areaSqM else 0.0,
            perimeterM = s.result.perimeterM,
            lengthM = s.pathLengthM,
            selfIntersecting = s.result.isSelfIntersecting,
        )
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { store.save(record) }
            // The store returns a Result, and the success value is shown in the message.
            result.onSuccess { notify("저장했습니다 · ${it}") }
                  .onFailure { notify("저장에 실패했습니다: ${it.message}") }
            // The list is reloaded after both success and failure.
            loadRecords()
        }
    }

    fun loadRecords() {
        viewModelScope.launch {
            // The loading flag is set before the IO call and cleared in the same update that
            // installs the new list.
            _records.update { it.copy(loading = true) }
            val list = withContext(Dispatchers.IO) { store.list() }
            _records.update { it.copy(records = list, loading = false) }
        }
    }

    fun selectRecord(record: MeasureRecord?) = _records.update { it.copy(selected = record) }

    fun deleteRecord(record: MeasureRecord) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { store.delete(record.fileName) }
            // The selection is cleared and the list reloaded once the delete call returns.
            _records.update { it.copy(selected = null) }
            loadRecords()
            notify("삭제했습니다")
        }
    }

    /** 저장된 기록을 현재 계측으로 불러온다. */
    fun restoreRecord(record: MeasureRecord) {
        _state.update {
            // The mode is set and tracking stopped in the same update that swaps in the restored
            // points and recomputes their results.
            withPoints(it.copy(mode = record.mode, isTracking = false), record.points)
        }
        _records.update { it.copy(selected = null) }
        notify("${record.displayTitle} 불러옴")
    }

    override fun onCleared() {
        // Stops the position source when the ViewModel is cleared, so updates are not left
        // running.
        source.stop()
        super.onCleared()
    }

    class Factory(
        private val source: PositionSource,
        private val store: RecordStore,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked because create returns a MeasureViewModel whatever class is
         * requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MeasureViewModel(source, store) as T
    }
}
