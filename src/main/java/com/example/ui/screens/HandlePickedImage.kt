/*
 * Loads a picked image as Base64 for a status draft on the IO dispatcher, raising the processing
 * flag around the work and reporting failure through the caller's message callback.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handlePickedImage(
    onShowMessage: (String) -> Unit,
    isProcessingMedia: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    mediaB64: MutableState<String?>,
    videoB64: MutableState<String?>,
    mediaType: MutableState<String>
) {
    isProcessingMedia.value = true
    val b64 = withContext(Dispatchers.IO) {
        compressPickedStatusMedia(context, uri)
    }
    isProcessingMedia.value = false
    if (b64 != null) {
        mediaB64.value = b64
        // Clearing the video payload leaves only one media kind selected.
        videoB64.value = null
        mediaType.value = "IMAGE"
    } else {
        onShowMessage("Could not load photo for status")
    }
}
