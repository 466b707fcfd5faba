/*
 * Drives the app as a JUnit run. It launches the activity through AppHarness, replays fixes from a
 * system property and prints the screen text after each one. Finally it renders the window to a
 * PNG.
 */
package com.zalderex.areameter

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the host's part of starting the app, as a phone would run it. It grants location,
 * turns the GPS provider on, launches the real MainActivity, feeds the fixes of -Dfixes
 * ("lat,lon;lat,lon") through Robolectric's location manager, prints the screen's text after each
 * and writes the last screen to target/screen.png. Run: mvn -B test -Dtest=AppLauncher -Dfixes=…
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun run() {
        val host = AppHarness(compose)
        host.launch().use { scenario ->
            compose.waitForIdle()
            println("=== start\n" + host.screenText())
            // An absent property gives no fixes, and blank pieces are dropped, so 37.5,127.0;
            // yields one fix. A piece without a comma, or with a bad number, throws and ends the
            // run.
            System.getProperty("fixes").orEmpty().split(';').filter { it.isNotBlank() }.forEach { pair ->
                val (lat, lon) = pair.split(',').map { it.trim().toDouble() }
                host.fix(lat, lon)
                println("=== fix $lat,$lon\n" + host.screenText())
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The class-level native graphics mode makes the copied bitmap hold real rendered
                // pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
                // Idling the main looper lets the copy finish before the bitmap is compressed.
                shadowOf(Looper.getMainLooper()).idle()
                // The path is relative to the working directory, which for a Maven run is the
                // project folder.
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
