package com.zalderex.areameter

import androidx.compose.material3.SnackbarHostState

// Tells the user that the screen cannot be captured.
suspend fun showCaptureUnavailable(snackbarHostState: SnackbarHostState) {
    // Suspends until this snackbar is dismissed or times out.
    snackbarHostState.showSnackbar("화면을 캡처할 수 없습니다")
}
