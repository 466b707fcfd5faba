/*
 * Wraps viewModel.selectRecord as a (MeasureRecord?) -> Unit value; invoke passes the record on
 * unchanged, null included.
 */
package com.zalderex.areameter

import com.zalderex.areameter.data.MeasureRecord
import com.zalderex.areameter.ui.MeasureViewModel

class SelectRecordRef(private val viewModel: MeasureViewModel) : (MeasureRecord?) -> Unit {
    override fun invoke(record: MeasureRecord?) = viewModel.selectRecord(record)
}
