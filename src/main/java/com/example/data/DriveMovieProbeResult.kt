/*
 * Carries the outcome of probing a movie link: whether it is valid, an optional error, resolved
 * URLs, and detected metadata with defaults.
 */
package com.example.data

data class DriveMovieProbeResult(
    val valid: Boolean,
    val errorMessage: String? = null,
    val fileId: String = "",
    val canonicalDriveUrl: String = "",
    val playbackUrl: String = "",
    val previewFallbackUrl: String = "",
    val detectedTitle: String = "",
    val fileSizeLabel: String = "",
    val containerFormat: String = "MP4",
    val durationSec: Long = 0L,
    val thumbnailB64: String? = null,
)
