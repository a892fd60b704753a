/*
 * Holds the chosen corner plus the background and overlay anchor coordinates.
 */
package com.example.video

data class TikTokOverlayPlacement(
    val corner: TikTokCorner,
    val bgX: Float,
    val bgY: Float,
    val overlayX: Float,
    val overlayY: Float,
)
