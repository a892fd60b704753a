/*
 * Suspend block that reads the mute flag once per run, so it must run again to apply later
 * toggles.
 */
package com.example.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope

internal class StatusViewerVolumeSync(
    private val videoPlayer: ExoPlayer,
    private val isMuted: androidx.compose.runtime.MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Match the player volume to the mute toggle.
        videoPlayer.volume = if (isMuted.value) 0f else 1f
    }
}
