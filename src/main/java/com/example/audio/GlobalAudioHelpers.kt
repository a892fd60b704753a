/*
 * Playback-speed cycle for the voice-note player: 1x, 1.5x, 2x, then back to 1x.
 */
package com.example.audio

object GlobalAudioHelpers {
    private val speeds = listOf(1f, 1.5f, 2f)

    /** A speed outside the cycle starts it again at 1x. */
    fun nextPlaybackSpeed(current: Float): Float =
        speeds.getOrNull(speeds.indexOf(current) + 1) ?: speeds.first()
}
