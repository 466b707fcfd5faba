/*
 * Wraps viewModel.setLengthUnit as a (LengthUnit) -> Unit value; invoke passes the chosen unit on
 * unchanged.
 */
package com.zalderex.areameter

import com.zalderex.areameter.geo.LengthUnit
import com.zalderex.areameter.ui.MeasureViewModel

class SetLengthUnitRef(private val viewModel: MeasureViewModel) : (LengthUnit) -> Unit {
    override fun invoke(unit: LengthUnit) = viewModel.setLengthUnit(unit)
}
