/*
 * Dispose step for the song player that stops and releases it while swallowing exceptions, so the
 * status song is stopped even if release throws.
 */
package com.example.ui.screens

import androidx.media3.exoplayer.ExoPlayer

internal class SongPlayerDisposer(
    private val songPlayer: ExoPlayer
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        try {
            songPlayer.stop(); songPlayer.release()
        } catch (_: Exception) {
        }
        com.example.audio.MobiSoundEffects.stopStatusSong()
    }
}
