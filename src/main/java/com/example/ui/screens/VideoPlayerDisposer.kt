/*
 * Dispose step for the video player; a failing stop or release is swallowed instead of propagating
 * out of dispose.
 */
package com.example.ui.screens

import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerDisposer(
    private val videoPlayer: ExoPlayer
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        // Tear down the player when leaving the screen.
        try {
            videoPlayer.stop(); videoPlayer.release()
        } catch (_: Exception) {
        }
    }
}
