/*
 * Wraps viewModel.setMode as a (MeasureMode) -> Unit value; invoke passes the chosen mode on
 * unchanged.
 */
package com.zalderex.areameter

import com.zalderex.areameter.geo.MeasureMode
import com.zalderex.areameter.ui.MeasureViewModel

class SetModeRef(private val viewModel: MeasureViewModel) : (MeasureMode) -> Unit {
    override fun invoke(mode: MeasureMode) = viewModel.setMode(mode)
}
