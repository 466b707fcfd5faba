/*
 * Common contract for anything that supplies positions: callers start and stop it and observe the
 * latest fix.
 */
package com.zalderex.areameter.gnss

import kotlinx.coroutines.flow.StateFlow

/**
 * 측위 소스. [start] 후 새 위치가 들어올 때마다 [fix] 가 바뀐다. 첫 측위 전에는 null.
 */
interface PositionSource {
    val fix: StateFlow<GnssFix?>
    fun start()
    fun stop()
}
