/*
 * Fixed palette shared by the screens' text, warnings and shape drawing.
 */
package com.zalderex.areameter.ui

import androidx.compose.ui.graphics.Color

/** 앱 색상: 종이 바탕에 측량 파랑, 도형 초록, 경고 주황. */
object AreaColors {
    /**
     * AppTest searches a captured PNG for this exact ARGB value, so changing it breaks that test.
     */
    val survey = Color(0xFF1E6FD9)
    val polygonStroke = Color(0xFF2E7D5B)
    /**
     * Same green as the stroke, with alpha 0x33 (about 20 percent) so the fill stays translucent.
     */
    val polygonFill = Color(0x332E7D5B)
    val vertex = Color(0xFF1B4D36)
    val warning = Color(0xFFD84315)
    val surface = Color(0xFFFFFFFF)
    val paper = Color(0xFFF6F4EE)
    val ink = Color(0xFF1F2421)
    val muted = Color(0xFF6B7069)
    val hairline = Color(0xFFD9D6CC)
}
