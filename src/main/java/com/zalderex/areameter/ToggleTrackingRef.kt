/*
 * Wraps viewModel.toggleTracking as a () -> Unit value; each invoke calls it once.
 */
package com.zalderex.areameter

import com.zalderex.areameter.ui.MeasureViewModel

class ToggleTrackingRef(private val viewModel: MeasureViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleTracking()
}
