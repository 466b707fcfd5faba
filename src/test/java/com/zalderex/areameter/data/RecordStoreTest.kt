/*
 * Tests RecordStore's round trip of measurement records through JSON files, using Robolectric's
 * application context for file storage. Records are saved, listed, loaded and deleted by file
 * name, and fileOf gives the raw file so tests can plant hand-written content. Unreadable files
 * are skipped, and fields that are missing or unknown fall back to defaults.
 */
package com.zalderex.areameter.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.geo.PointSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordStoreTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own store
     * object.
     */
    private val store = RecordStore(ApplicationProvider.getApplicationContext<Context>())

    /**
     * The first point fills every field and the second relies on MeasurePoint's defaults, so one
     * save covers both full and default-valued points.
     */
    private fun record(createdAtMs: Long, mode: MeasureMode = MeasureMode.TAP) = MeasureRecord(
        fileName = MeasureRecord.newFileName(createdAtMs),
        createdAtMs = createdAtMs,
        mode = mode,
        points = listOf(MeasurePoint(37.5, 127.0, 12.5, 4, 0.02f, PointSource.BLUETOOTH, 99L), MeasurePoint(37.6, 127.1)),
        areaSqM = 12.5,
        perimeterM = 20.0,
        lengthM = 9.0,
        selfIntersecting = true,
    )

    @Test
    fun savesListsLoadsAndDeletesRecordFiles() {
        val older = record(1_000L)
        val newer = record(2_000L, MeasureMode.LENGTH)
        // A successful save returns the record's own file name wrapped in Result.success.
        assertEquals(Result.success(older.fileName), store.save(older))
        store.save(newer)
        // The list comes back newest first: the record created at 2,000 ms comes before the one at
        // 1,000 ms, and each loads equal to what was saved.
        assertEquals(listOf(newer, older), store.list())
        assertEquals(older, store.load(older.fileName))
        assertTrue(store.fileOf(older.fileName).isFile)
        assertTrue(store.delete(older.fileName))
        assertEquals(listOf(newer), store.list())
        assertNull(store.load(older.fileName))
    }

    @Test
    fun filesThatDoNotParseAreSkipped() {
        store.save(record(1_000L))
        // These three files fail in different ways: broken syntax, a point with no lat, and a name
        // without the .json ending.
        store.fileOf("broken.json").writeText("{ not json")
        store.fileOf("no-lat.json").writeText("""{"createdAt": 5, "points": [{"lon": 127.0}]}""")
        store.fileOf("notes.txt").writeText("{}")
        assertEquals(listOf(MeasureRecord.newFileName(1_000L)), store.list().map { it.fileName })
        assertNull(store.load("broken.json"))
        // Deleting a file that does not exist reports false instead of throwing.
        assertFalse(store.delete("missing.json"))
    }

    @Test
    fun missingFieldsFallBackToDefaults() {
        // WALK and SATELLITE are not known constants, and createdAt, timestamp and
        // selfIntersecting are absent.
        store.fileOf("old.json").writeText("""{"mode": "WALK", "points": [{"lat": 1.0, "lon": 2.0, "source": "SATELLITE"}]}""")
        val loaded = store.load("old.json")!!
        assertEquals(MeasureMode.TAP, loaded.mode)
        // The expected point sets timestampMs = 0L explicitly, because that is what load fills in
        // for a missing timestamp.
        assertEquals(MeasurePoint(1.0, 2.0, timestampMs = 0L), loaded.points.single())
        assertEquals(0L, loaded.createdAtMs)
        assertFalse(loaded.selfIntersecting)
    }
}
