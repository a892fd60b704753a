/*
 * Encodes a picked poster image to Base64 off the calling thread and stores it as the custom
 * poster.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun addDriveMovieSheetPosterPicker(
    context: android.content.Context,
    uri: android.net.Uri,
    isEncodingPoster: MutableState<Boolean>,
    customPosterB64: MutableState<String?>
) {
    isEncodingPoster.value = true
    // Dispatchers.IO moves the read and encode off the caller, and the flag clears only after the
    // value is stored.
    val b64 = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        encodeUriImageBase64(context, uri, 480)
    }
    customPosterB64.value = b64
    isEncodingPoster.value = false
}
