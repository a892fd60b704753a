/*
 * Reads a picked video off the main thread and on success stores its thumbnail, its Base64 video
 * and the "VIDEO" type into the caller's states.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachPickedVideo(
    onShowMessage: (String) -> Unit,
    isProcessingMedia: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    mediaB64: MutableState<String?>,
    videoB64: MutableState<String?>,
    mediaType: MutableState<String>
) {
    isProcessingMedia.value = true
    val video = withContext(Dispatchers.IO) {
        readPickedVideo(context, uri)
    }
    isProcessingMedia.value = false
    // A null result and a null video payload both fall into the failure message.
    if (video?.videoB64 != null) {
        mediaB64.value = video.thumbnailB64
        videoB64.value = video.videoB64
        mediaType.value = "VIDEO"
        // Only a trimmed clip gets a message, so an untrimmed attach succeeds silently.
        if (video.trimmedToFitCloud) {
            onShowMessage("Video trimmed to fit fast status upload")
        }
    } else {
        onShowMessage("Video could not be attached. Try a shorter clip.")
    }
}
