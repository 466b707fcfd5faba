package com.zalderex.areameter

import com.zalderex.areameter.ui.MeasureViewModel

class SetTrackIntervalRef(private val viewModel: MeasureViewModel) : (Double) -> Unit {
    /**
     * Seconds go to setTrackInterval as given, with no range check.
     */
    override fun invoke(seconds: Double) = viewModel.setTrackInterval(seconds)
}
