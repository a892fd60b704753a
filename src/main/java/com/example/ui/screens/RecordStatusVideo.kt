/*
 * Turns a finished recording into status media by trying to brand it into a timestamped cache
 * file, reading whichever file is usable into Base64 video and thumbnail, deleting both temporary
 * files, and then filling the shared states. The processing flag is cleared before the result is
 * checked, so it drops in both outcomes.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.UserPublic
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal suspend fun recordStatusVideo(
    onShowMessage: (String) -> Unit,
    context: Context,
    currentUser: UserPublic,
    rawFile: File,
    isProcessingMedia: MutableState<Boolean>,
    mediaB64: MutableState<String?>,
    videoB64: MutableState<String?>,
    mediaType: MutableState<String>
) {
    isProcessingMedia.value = true
    onShowMessage("Applying official OZARA+ TikTok logo...")
    val brandedOut = File(context.cacheDir, "status_branded_${System.currentTimeMillis()}.mp4")
    // Uses "@username" first; a blank username falls back to the display name, and a blank display
    // name falls back to a fixed label.
    val handle = currentUser.username.takeIf { it.isNotBlank() }?.let { "@$it" }
        ?: currentUser.displayName.ifBlank { "OZARA+" }
    val brandingOk = withContext(Dispatchers.IO) {
        brandRecordedVideo(context, rawFile, brandedOut, handle)
    }
    // If branding fails, the raw recording is read instead, so the clip can still be attached.
    val outFile = if (brandingOk) brandedOut else rawFile
    val prepared = withContext(Dispatchers.IO) {
        readPickedVideo(context, outFile)
    }
    // Temporary recording files are no longer needed once the video has been read
    withContext(Dispatchers.IO) {
        // runCatching stops a failed delete from throwing, including the delete of a branded file
        // that may not exist.
        runCatching { brandedOut.delete() }
        runCatching { rawFile.delete() }
    }
    isProcessingMedia.value = false
    if (prepared?.videoB64 != null) {
        mediaB64.value = prepared.thumbnailB64
        videoB64.value = prepared.videoB64
        mediaType.value = "VIDEO"
        onShowMessage("Recorded video branded with OZARA+ TikTok logo")
    } else {
        onShowMessage("Recorded clip too large for status. Try under 6 seconds.")
    }
}
