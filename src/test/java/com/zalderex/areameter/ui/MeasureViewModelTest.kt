/*
 * Drives MeasureViewModel with a fake PositionSource whose fix is a MutableStateFlow, and a real
 * RecordStore. Each fix the test pushes is followed by idling the main looper, so the view model
 * handles it before the state is read. The tests cover the minimum point counts for saving, how
 * tracking starts and stops, and restoring a saved record.
 */
package com.zalderex.areameter.ui

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zalderex.areameter.data.MeasureRecord
import com.zalderex.areameter.data.RecordStore
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.geo.PointSource
import com.zalderex.areameter.gnss.GnssFix
import com.zalderex.areameter.gnss.PositionSource
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeasureViewModelTest {
    private val fixes = MutableStateFlow<GnssFix?>(null)
    /**
     * start and stop do nothing, so fixes reach the view model only through the fixes flow.
     */
    private val source = object : PositionSource {
        override val fix = fixes
        override fun start() = Unit
        override fun stop() = Unit
    }
    private val viewModel = MeasureViewModel(source, RecordStore(ApplicationProvider.getApplicationContext<Context>()))
    private val state get() = viewModel.state.value

    private fun fix(lat: Double, lon: Double = 127.0) {
        fixes.value = GnssFix(lat, lon, 0.0, 3f, 1, 8, 8, PointSource.PHONE, 0L)
        // Without idling, the new fix would still be queued on the main looper when the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun lengthSavesFromTwoPointsAndAreaFromThree() {
        viewModel.setMode(MeasureMode.LENGTH)
        fix(37.0)
        viewModel.addPoint()
        viewModel.saveCurrent()
        // With one point in LENGTH mode, the save is refused and the exact message text is
        // checked.
        assertEquals("길이를 저장하려면 점이 2개 이상 필요합니다", state.message)
        fix(37.001)
        viewModel.addPoint()
        assertTrue(state.canSave)
        viewModel.setMode(MeasureMode.TRACK)
        // The same two points cannot be saved after switching to TRACK.
        assertFalse(state.canSave)
    }

    @Test
    fun sameModeKeepsTrackingAndClearStopsIt() {
        fix(37.0)
        viewModel.toggleTracking()
        // Calling setMode(TAP) right after tracking starts leaves tracking on.
        viewModel.setMode(MeasureMode.TAP)
        assertTrue(state.isTracking)
        viewModel.clearAll()
        assertFalse(state.isTracking)
        assertTrue(state.points.isEmpty())
        // Undo on an empty list leaves it empty and does not fail.
        viewModel.undo()
        assertTrue(state.points.isEmpty())
    }

    @Test
    fun trackingWithNoIntervalTakesEveryFix() {
        viewModel.setTrackInterval(0.0)
        fix(37.0)
        viewModel.toggleTracking()
        // A shift of 0.0000001° in longitude is under a centimetre at 37° N. With an interval of 0
        // it is still recorded, bringing the count to two.
        fix(37.0, 127.0000001)
        assertEquals(2, state.points.size)
    }

    @Test
    fun restoreRecomputesFromPointsAndStopsTracking() {
        fix(37.0)
        viewModel.toggleTracking()
        val points = listOf(MeasurePoint(37.0, 127.0), MeasurePoint(37.0, 127.001), MeasurePoint(37.001, 127.0))
        // The stored area, perimeter and length (1.0, 2.0, 3.0) are deliberately wrong, so the
        // checks below show they are recomputed.
        val stored = MeasureRecord("r.json", 0L, MeasureMode.LENGTH, points, 1.0, 2.0, 3.0, false)
        viewModel.restoreRecord(stored)
        assertFalse(state.isTracking)
        assertEquals(MeasureMode.LENGTH, state.mode)
        assertEquals(points, state.points)
        // The path runs about 89 m east, then about 142 m back diagonally, roughly 231 m in total.
        // The triangle's area is about 4,900 m², and it is computed even in LENGTH mode.
        assertTrue(state.pathLengthM > 100.0)
        assertTrue(state.result.areaSqM > 1000.0)
    }
}
