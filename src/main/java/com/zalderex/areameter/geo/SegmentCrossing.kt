package com.zalderex.areameter.geo

/** 서로 교차하는 두 선분의 인덱스 쌍. */
data class SegmentCrossing(val segmentA: Int, val segmentB: Int)
