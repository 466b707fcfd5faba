/*
 * Saves and loads measurement records as indented JSON files in a "records" folder inside the
 * app's internal files directory. The folder is created when the store is built. save turns a
 * record into JSON through toJson and writes it under the record's own fileName. load and list
 * read files back through fromJson. list skips any file that cannot be parsed and sorts the rest
 * newest first by createdAtMs. Errors are not thrown to the caller: they come back as a failed
 * Result, null, false, or a missing list entry.
 */
package com.zalderex.areameter.data

import android.content.Context
import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.geo.MeasurePoint
import com.zalderex.areameter.geo.PointSource
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 측정 결과 파일 저장/불러오기 (앱 내부 저장소, JSON).
 *
 * 경로: (앱 내부 files 디렉터리)/records/
 */
class RecordStore(context: Context) {

    /**
     * The result of mkdirs is not checked, so a folder that could not be made only shows up later
     * as a failed save or an empty list.
     */
    private val dir: File = File(context.filesDir, "records")
        .apply { if (!exists()) mkdirs() }

    /** 저장된 기록 파일 목록 (최신순). */
    fun list(): List<MeasureRecord> =
        dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.mapNotNull { runCatching { fromJson(it.name, JSONObject(it.readText())) }.getOrNull() }
            ?.sortedByDescending { it.createdAtMs }
            ?: emptyList()

    /** 기록을 JSON 파일로 저장하고 파일 이름을 돌려준다. */
    fun save(record: MeasureRecord): Result<String> = runCatching {
        // fileName is used as given, relative to dir, and a file with the same name is
        // overwritten.
        val file = File(dir, record.fileName)
        // toString(2) indents nested objects by two spaces; the text is written as UTF-8.
        file.writeText(toJson(record).toString(2), Charsets.UTF_8)
        record.fileName
    }

    /**
     * Returns null if the file is missing, cannot be read, is not valid JSON, or has a point
     * without lat or lon. The name passed in becomes the record's fileName.
     */
    fun load(fileName: String): MeasureRecord? =
        runCatching { fromJson(fileName, JSONObject(File(dir, fileName).readText())) }.getOrNull()

    /**
     * File.delete returns false when nothing was removed; any exception is also mapped to false.
     */
    fun delete(fileName: String): Boolean =
        runCatching { File(dir, fileName).delete() }.getOrDefault(false)

    /** 저장된 기록 파일의 위치(File). */
    fun fileOf(fileName: String): File = File(dir, fileName)

    // ── JSON 직렬화 ────────────────────────────────────────────────────
    private fun toJson(r: MeasureRecord): JSONObject {
        // Each point is written with the same keys that fromJson reads back. accuracyM is widened
        // from Float to Double.
        val pointsArr = JSONArray().apply {
            r.points.forEach { p ->
                put(JSONObject().apply {
                    put("lat", p.lat)
                    put("lon", p.lon)
                    put("alt", p.alt)
                    put("quality", p.quality)
                    put("accuracy", p.accuracyM.toDouble())
                    // The enum name is stored so fromJson can look it up with valueOf.
                    put("source", p.source.name)
                    put("time", p.timestampMs)
                })
            }
        }
        return JSONObject().apply {
            // The version is always written as 1, and fromJson does not read it.
            put("version", 1)
            put("createdAt", r.createdAtMs)
            put("mode", r.mode.name)
            put("areaSqM", r.areaSqM)
            put("perimeterM", r.perimeterM)
            put("lengthM", r.lengthM)
            put("selfIntersecting", r.selfIntersecting)
            put("points", pointsArr)
        }
    }

    /**
     * lat and lon are read with getDouble, so a point missing either one throws. The runCatching
     * in load and list turns that into null or a skipped file. Every other field falls back to a
     * default.
     */
    private fun fromJson(fileName: String, o: JSONObject): MeasureRecord {
        // A missing points array gives a record with no points.
        val arr = o.optJSONArray("points") ?: JSONArray()
        val pts = buildList {
            for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                // An unrecognized or missing source name becomes PointSource.UNKNOWN instead of
                // failing the whole record.
                add(
                    MeasurePoint(
                        lat = p.getDouble("lat"),
                        lon = p.getDouble("lon"),
                        alt = p.optDouble("alt", 0.0),
                        quality = p.optInt("quality", 0),
                        accuracyM = p.optDouble("accuracy", 0.0).toFloat(),
                        source = runCatching { PointSource.valueOf(p.optString("source")) }
                            .getOrDefault(PointSource.UNKNOWN),
                        timestampMs = p.optLong("time", 0L),
                    )
                )
            }
        }
        // An unrecognized or missing mode becomes MeasureMode.TAP. Missing numbers read as zero,
        // and a missing selfIntersecting flag reads as false.
        return MeasureRecord(
            fileName = fileName,
            createdAtMs = o.optLong("createdAt", 0L),
            mode = runCatching { MeasureMode.valueOf(o.optString("mode")) }
                .getOrDefault(MeasureMode.TAP),
            points = pts,
            areaSqM = o.optDouble("areaSqM", 0.0),
            perimeterM = o.optDouble("perimeterM", 0.0),
            lengthM = o.optDouble("lengthM", 0.0),
            selfIntersecting = o.optBoolean("selfIntersecting", false),
        )
    }
}
