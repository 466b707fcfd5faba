/*
 * Writes screen captures as PNG files under the app's private files directory, and copies an
 * activity window into a bitmap. captureWindow produces the bitmap, newFileName names it, and save
 * encodes it. save returns either the absolute path or the failure as a Result.
 */
package com.zalderex.areameter.data

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 화면 캡처 PNG 저장소 (앱 내부 저장소).
 *
 * 경로: (앱 내부 files 디렉터리)/captures/
 */
class CaptureStore(context: Context) {

    private val dir: File = File(context.filesDir, "captures")

    /**
     * Locale.US keeps the digits ASCII whatever the device language. Names differ only by the
     * millisecond, so two calls in the same millisecond return the same name.
     */
    fun newFileName(): String =
        "capture_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())}.png"

    /** 비트맵을 PNG 로 저장하고 파일 경로를 돌려준다. */
    fun save(bitmap: Bitmap, name: String): Result<String> = runCatching {
        // Creates the captures directory on first use. If the directory already exists, nothing
        // happens.
        dir.mkdirs()
        val file = File(dir, name)
        // use closes the stream even when encoding fails. A false return from compress becomes an
        // exception, which runCatching turns into a failed Result. PNG is lossless, so the quality
        // argument has no effect.
        file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) { "PNG 인코딩 실패" } }
        file.absolutePath
    }
}

/** 액티비티 창을 비트맵으로 복사한다. 창이 아직 그려지지 않았거나 복사가 실패하면 null. */
suspend fun captureWindow(activity: Activity): Bitmap? {
    val view = activity.window.decorView
    // Before the first layout the decor view has zero size, so there is nothing to copy.
    if (view.width <= 0 || view.height <= 0) return null
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    // The PixelCopy callback runs on the main looper and resumes with true only for SUCCESS.
    val copied = suspendCancellableCoroutine { cont ->
        PixelCopy.request(activity.window, bitmap, { cont.resume(it == PixelCopy.SUCCESS) }, Handler(Looper.getMainLooper()))
    }
    // On failure the bitmap's memory is released at once, because it will never be returned.
    if (!copied) bitmap.recycle()
    return bitmap.takeIf { copied }
}
