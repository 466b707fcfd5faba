package com.zalderex.areameter

import com.zalderex.areameter.ui.MeasureViewModel

class SetTrackIntervalRef(private val viewModel: MeasureViewModel) : (Double) -> Unit {
    /**
     * Metres go to setTrackInterval as given, with no range check.
     */
    override fun invoke(meters: Double) = viewModel.setTrackInterval(meters)
}
