/*
 * What the shared voice-note player is doing: the active track, play and load flags, speed,
 * position and duration in milliseconds, and the last error.
 */
package com.example.audio

data class GlobalAudioPlaybackState(
    val activeTrack: GlobalAudioTrack? = null,
    val isPlaying: Boolean = false,
    val isLoading: Boolean = false,
    val speed: Float = 1f,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val errorMessage: String? = null
) {
    /** The stream URL of the active track, which chat rows compare with their message's URL. */
    val currentUrl: String? get() = activeTrack?.streamUrl
}
