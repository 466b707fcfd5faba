/*
 * End-to-end checks of the app through the real activity. Each test launches it with AppHarness,
 * feeds GPS fixes, taps buttons by their visible text, and checks screen text, saved files or the
 * view model. Expected numbers come from AreaCalc and the unit formatters rather than being
 * written out, so the tests follow the app's own formatting. Saving, listing and capture finish
 * asynchronously, hence the waitUntil calls that poll the record store, the capture directory or
 * the node tree.
 */
package com.zalderex.areameter

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.provider.Settings
import android.view.ContextThemeWrapper
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.zalderex.areameter.data.CaptureStore
import com.zalderex.areameter.data.RecordStore
import com.zalderex.areameter.geo.AreaCalc
import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.geo.LengthUnit
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.gnss.PhoneGpsSource
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The app's jobs, run in the real MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = AppHarness(compose)

    private val lat0 = 37.5665
    private val lon0 = 126.978
    // About 10 m in each direction near lat0.
    private val dLat = 0.00009
    /**
     * Longitude needs a larger step because its degrees shrink with latitude. 0.00009 × about 111
     * km gives 10.0 m north. 0.000113 × 111 km × cos 37.57° (about 0.79) gives about 10.0 m east.
     */
    private val dLon = 0.000113

    private fun node(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring = substring)
    // Through the click action, so a snackbar over the button does not take the touch.
    private fun click(text: String) = node(text).performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(lat: Double, lon: Double) {
        host.fix(lat, lon)
        click("점 추가")
    }
    /**
     * The corners run east, then north, then back west. Taking 3 gives a right triangle of about
     * 50 ㎡; taking 4 gives a square of about 100 ㎡.
     */
    private val corners = listOf(0.0 to 0.0, 0.0 to dLon, dLat to dLon, dLat to 0.0)
    private fun tapSquareCorners(count: Int) = corners.take(count).forEach { (a, b) -> tap(lat0 + a, lon0 + b) }
    /**
     * Builds the same coordinates that tapSquareCorners feeds the UI, so expectations match
     * exactly what the app received.
     */
    private fun points(count: Int) = corners.take(count).map { (a, b) -> MeasurePoint(lat0 + a, lon0 + b) }
    /** Saves and waits until the store holds [count] records. */
    private fun saveUntil(count: Int) {
        click("저장")
        // Saving completes asynchronously, so this polls the store on disk until the count
        // matches.
        compose.waitUntil { records().size == count }
    }
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil { runCatching { node(text, substring).assertExists() }.isSuccess }
    /**
     * A new store over the app context reads the records directory on every call.
     */
    private fun records() = RecordStore(host.app).list()
    private fun back(scenario: ActivityScenario<MainActivity>) {
        compose.waitForIdle()
        // Goes through the activity's back dispatcher, so the app's own back handling decides what
        // closes.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test
    fun startAsksForPermissionAndGateAsksAgain() {
        val both = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        host.launch(grant = false).use { scenario ->
            node("위치 권한이 필요합니다").assertIsDisplayed()
            scenario.onActivity { activity ->
                val first = shadowOf(activity).lastRequestedPermission
                assertEquals(both.toList(), first.requestedPermissions.toList())
                click("권한 요청")
                val again = shadowOf(activity).lastRequestedPermission
                // The gate button issues a fresh request rather than reusing the first one.
                assertNotSame(first, again)
                shadowOf(host.app).grantPermissions(*both)
                val granted = IntArray(2) { PackageManager.PERMISSION_GRANTED }
                // Delivering the result directly stands in for the user accepting the system
                // dialog.
                activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, granted)
            }
            node("측위 신호를 기다리는 중").assertIsDisplayed()
            val listeners = shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
            // Exactly one listener shows that positioning started once after the grant.
            assertEquals(1, listeners.size)
        }
    }

    @Test
    fun gpsOffGateOpensLocationSettings() {
        host.launch(gpsOn = false).use {
            node("GPS가 꺼져 있습니다").assertIsDisplayed()
            click("위치 설정 열기")
            // The settings button must start the system location settings screen.
            assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(host.app).nextStartedActivity.action)
        }
    }

    @Test
    fun phoneGpsFixReachesTheMeasureScreen() {
        host.launch().use {
            node("측위 신호를 기다리는 중").assertIsDisplayed()
            host.fix(lat0, lon0)
            // The readout shows six decimals for the coordinates, one for accuracy, and the label
            // 단독측위 for the phone's quality 1.
            node("37.566500, 126.978000 · ±3.0 m · 단독측위").assertIsDisplayed()
            node("측위 신호를 기다리는 중").assertDoesNotExist()
        }
    }

    @Test
    fun modeChangeShowsLengthAndStopsTracking() {
        host.launch().use {
            host.fix(lat0, lon0)
            click("추적 시작")
            node("추적 중지").assertExists()
            // Switching mode turns tracking off. With no points, the length reads zero and no
            // perimeter line appears.
            click("길이측정")
            node("추적 시작").assertExists()
            node("길이 0.00 m").assertExists()
            node("둘레", substring = true).assertDoesNotExist()
        }
    }

    @Test
    fun tapPointsUndoClearAndCrossingWarning() {
        host.launch().use {
            // Tapping before any fix gives a message instead of adding a point.
            click("점 추가")
            node("측위 신호를 기다리는 중입니다").assertExists()
            tapSquareCorners(3)
            val triangle = AreaCalc.compute(points(3))
            node("면적 ${AreaUnit.SQUARE_METER.format(triangle.areaSqM)} ㎡").assertExists()
            node("둘레 ${LengthUnit.METER.format(triangle.perimeterM)} m").assertExists()
            // A fourth point south of the first edge makes that edge cross the third.
            tap(lat0 - dLat, lon0 + dLon / 2)
            // The crossing shows up as a warning while the measurement stays on screen.
            node("변이 서로 교차합니다").assertExists()
            click("되돌리기")
            node("점 3개").assertExists()
            node("변이 서로 교차합니다").assertDoesNotExist()
            // The three points survive the mode change and are now measured as an open path.
            click("길이측정")
            node("길이 ${LengthUnit.METER.format(AreaCalc.pathLength(points(3)))} m").assertExists()
            click("모두 지우기")
            node("점 0개").assertExists()
            node("길이 0.00 m").assertExists()
        }
    }

    @Test
    fun trackingAppendsFixesThatMovedTheInterval() {
        host.launch().use {
            click("추적 시작")
            // Tracking cannot start without a fix either.
            node("측위 신호를 기다리는 중입니다").assertExists()
            click("10 m")
            host.fix(lat0, lon0)
            // Starting with a fix takes that fix as the first point.
            click("추적 시작")
            node("점 1개").assertExists()
            // Half a step is about 5 m, under the 10 m interval, so no point is added.
            host.fix(lat0 + dLat / 2, lon0)
            node("점 1개").assertExists()
            // 1.2 steps is about 12 m from the last added point, which is over 10 m, so a second
            // point is appended.
            host.fix(lat0 + dLat * 1.2, lon0)
            node("점 2개").assertExists()
            click("추적 중지")
            // After stopping, a fix about 18 m beyond the second point still adds nothing.
            host.fix(lat0 + dLat * 3, lon0)
            node("점 2개").assertExists()
        }
    }

    @Test
    fun unitsFollowInReadoutsListAndDetail() {
        host.launch().use {
            tapSquareCorners(4)
            val square = AreaCalc.compute(points(4))
            click("평")
            click("ft")
            // The list row shows this bare value, which is why waitFor below looks for it without
            // the 면적 prefix.
            val area = "${AreaUnit.PYEONG.format(square.areaSqM)} 평"
            node("면적 $area").assertExists()
            node("둘레 ${LengthUnit.FEET.format(square.perimeterM)} ft").assertExists()
            saveUntil(1)
            click("기록")
            waitFor(area)
            // The title is recomputed from the stored record in this JVM, so it matches whatever
            // locale and time zone the row uses.
            node(records().single().displayTitle).performClick()
            node("면적 $area").assertExists()
            node("둘레 ${LengthUnit.FEET.format(square.perimeterM)} ft").assertExists()
        }
    }

    @Test
    fun saveWritesARecordFileAndNeedsEnoughPoints() {
        host.launch().use {
            tapSquareCorners(2)
            click("저장")
            // Two points in the default area mode are refused with a message.
            node("면적을 저장하려면 점이 3개 이상 필요합니다").assertExists()
            click("길이측정")
            // The same two points are then saved as a length record.
            saveUntil(1)
            val saved = records().single()
            waitFor("저장했습니다 · ${saved.fileName}")
            // The record is written under the records directory of the app's files folder.
            assertTrue(File(host.app.filesDir, "records/${saved.fileName}").isFile)
            assertEquals(MeasureMode.LENGTH, saved.mode)
            assertEquals(AreaCalc.pathLength(points(2)), saved.lengthM, 1e-9)
        }
    }

    @Test
    fun recordsListIsNewestFirstAndBackReturns() {
        host.launch().use { scenario ->
            tapSquareCorners(3)
            saveUntil(1)
            click("길이측정")
            host.fix(lat0, lon0)
            saveUntil(2)
            click("기록")
            // The trailing space matches the mode label followed by the time in displayTitle.
            waitFor("길이측정 ", substring = true)
            val lengthTop = node("길이측정 ", substring = true).getBoundsInRoot().top
            val areaTop = node("타점면적 ", substring = true).getBoundsInRoot().top
            // The length record, saved second, must sit higher in the list.
            assertTrue(lengthTop < areaTop)
            // Both the on-screen back button and the system back return to the measurement screen.
            click("뒤로")
            node("점 추가").assertExists()
            click("기록")
            back(scenario)
            node("점 추가").assertExists()
        }
    }

    @Test
    fun detailReopensDeletesAndBackCloses() {
        host.launch().use { scenario ->
            tapSquareCorners(3)
            saveUntil(1)
            val record = records().single()
            // Clearing first means the three points seen after reopening can only come from the
            // record.
            click("모두 지우기")
            click("기록")
            waitFor(record.displayTitle)
            node(record.displayTitle).performClick()
            node("불러오기").assertExists()
            // System back from the detail returns to the list, not to the measurement screen.
            back(scenario)
            node("불러오기").assertDoesNotExist()
            node(record.displayTitle).performClick()
            click("불러오기")
            node("${record.displayTitle} 불러옴").assertExists()
            // Reopening restores the record's points onto the measurement screen.
            node("점 3개").assertExists()
            click("기록")
            waitFor(record.displayTitle)
            node(record.displayTitle).performClick()
            click("삭제")
            // Deleting removes the file as well as the row.
            compose.waitUntil { records().isEmpty() }
            waitFor("삭제했습니다")
            // With the only record gone, the list shows its empty state.
            node("저장된 기록이 없습니다").assertExists()
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun captureSavesThePngOfTheWindow() {
        host.launch().use {
            host.fix(lat0, lon0)
            click("캡처")
            val dir = File(host.app.filesDir, "captures")
            // The capture is written asynchronously, so the test polls until a file appears.
            // listFiles gives null until the directory exists.
            compose.waitUntil { dir.listFiles()?.isNotEmpty() == true }
            val file = dir.listFiles()!!.single()
            // The message carries the file name and its absolute path.
            waitFor("${file.name} 저장 · ${file.absolutePath}")
            val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // The current position dot is drawn in the survey colour.
            val survey = 0xFF1E6FD9.toInt()
            // Scans every pixel for an exact match. The native graphics mode set on this test is
            // what gives the capture real pixels.
            assertTrue((0 until png.width).any { x -> (0 until png.height).any { y -> png.getPixel(x, y) == survey } })
        }
    }

    @Test
    fun captureOutsideAnActivityContextSaysSo() {
        host.launch().use { scenario ->
            scenario.onActivity { activity ->
                activity.setContentView(ComposeView(ContextThemeWrapper(activity, R.style.Theme_AreaMeter)).apply {
                    // A new source and stores are built here, so this tree does not share the
                    // launched screen's view model state.
                    setContent { AreaMeterApp(PhoneGpsSource(activity), RecordStore(activity), CaptureStore(activity)) }
                })
            }
            click("캡처")
            node("화면을 캡처할 수 없습니다").assertExists()
        }
    }

    @Test
    fun messageShowsOnceThenClears() {
        host.launch().use { scenario ->
            val viewModel = host.viewModel(scenario)
            click("점 추가")
            node("측위 신호를 기다리는 중입니다").assertExists()
            // Advancing the compose clock by 10 s outlasts the snackbar, after which the message
            // must also be cleared from the state.
            compose.mainClock.advanceTimeBy(10_000)
            node("측위 신호를 기다리는 중입니다").assertDoesNotExist()
            assertNull(viewModel.state.value.message)
            // The same message shows again, which proves clearing it lets a repeat be displayed.
            click("점 추가")
            node("측위 신호를 기다리는 중입니다").assertExists()
        }
    }
}
