package com.zalderex.areameter

import android.app.Activity

import androidx.compose.material3.SnackbarHostState

import com.zalderex.areameter.data.CaptureStore
import com.zalderex.areameter.data.captureWindow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Captures the activity window, saves the image on the IO dispatcher, recycles the bitmap and
// reports the outcome in a snackbar.
suspend fun captureScreen(activity: Activity, snackbarHostState: SnackbarHostState, captureStore: CaptureStore) {
    val bitmap = captureWindow(activity)
    // A null bitmap means nothing was captured, so nothing needs recycling.
    if (bitmap == null) {
        snackbarHostState.showSnackbar("화면 캡처에 실패했습니다")
        return
    }
    val name = captureStore.newFileName()
    // The save runs on the IO dispatcher and returns failures as a Result.
    val result = withContext(Dispatchers.IO) { captureStore.save(bitmap, name) }
    // Recycled only after the save finishes, because the save still reads it.
    bitmap.recycle()
    result.onSuccess { path -> snackbarHostState.showSnackbar("$name 저장 · $path") }
        .onFailure { snackbarHostState.showSnackbar("저장 실패: ${it.message}") }
}
