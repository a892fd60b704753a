/*
 * Releases the player when its disposable effect leaves composition. Any exception thrown during
 * release is ignored.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(private val exoPlayer: ExoPlayer) : DisposableEffectResult {
    override fun dispose() {
        try { exoPlayer.release() } catch (_: Exception) { }
    }
}
