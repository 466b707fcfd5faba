/*
 * Test helper that launches MainActivity under Robolectric with a chosen permission and GPS state.
 * It injects GPS fixes through the shadow location manager and reads back the screen. Call launch
 * first. fix, viewModel and screenText all act on that running activity and on the ComposeTestRule
 * passed in.
 */
package com.zalderex.areameter

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zalderex.areameter.ui.MeasureViewModel
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives the real MainActivity under Robolectric: permission, the GPS provider and its fixes. */
class AppHarness(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    val locationManager = app.getSystemService(LocationManager::class.java)

    fun launch(grant: Boolean = true, gpsOn: Boolean = true): ActivityScenario<MainActivity> {
        // Permissions are granted before launch because the activity checks them on start. With
        // grant false, the permission gate is shown instead.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // With gpsOn false, the app sees the provider disabled and shows its GPS-off gate.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /** A GPS fix, a second after the last one (the app asks for one a second). */
    fun fix(lat: Double, lon: Double) {
        // Advancing the main looper first keeps each fix at least the requested interval after the
        // previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            accuracy = 3f
            time = System.currentTimeMillis()
            // Both timestamps are read after the clock advance, so each fix is newer than the
            // last.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        // Waiting for idle lets the new fix reach the UI before the caller asserts on it.
        compose.waitForIdle()
    }

    fun viewModel(scenario: ActivityScenario<MainActivity>): MeasureViewModel {
        lateinit var vm: MeasureViewModel
        // onActivity runs the block before returning, so vm is set when it is read. The provider
        // hands back the view model scoped to that activity.
        scenario.onActivity { vm = ViewModelProvider(it)[MeasureViewModel::class.java] }
        return vm
    }

    /** Every text on the screen, one per line. */
    fun screenText(): String =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .joinToString("\n") { it.text }
}
