package com.zalderex.areameter

// The app's top-level screens: measuring and the saved records list.
enum class Screen { MEASURE, RECORDS }
