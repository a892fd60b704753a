package com.example.ui.components

/** A contiguous URL found in plain message text (used for underline + tap-to-open). */
data class DetectedUrlSpan(
    val start: Int,
    val end: Int,
    val rawUrl: String,
    val normalizedUrl: String
)
