/*
 * Wraps viewModel.setAreaUnit as an (AreaUnit) -> Unit value; invoke passes the chosen unit on
 * unchanged.
 */
package com.zalderex.areameter

import com.zalderex.areameter.geo.AreaUnit
import com.zalderex.areameter.ui.MeasureViewModel

class SetAreaUnitRef(private val viewModel: MeasureViewModel) : (AreaUnit) -> Unit {
    override fun invoke(unit: AreaUnit) = viewModel.setAreaUnit(unit)
}
