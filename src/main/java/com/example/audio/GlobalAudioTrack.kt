/*
 * One voice note for the shared player: its message id, an optional local file or stream URL, and
 * the duration shown until the player reports its own.
 */
package com.example.audio

data class GlobalAudioTrack(
    val messageId: String,
    val localFilePath: String? = null,
    val streamUrl: String? = null,
    val fallbackDurationSec: Int = 0
)
