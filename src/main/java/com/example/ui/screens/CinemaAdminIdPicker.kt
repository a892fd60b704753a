/*
 * Encodes a picked ID-proof image the same way as the poster picker, but with 640, and stores it
 * in idProofB64.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

internal suspend fun cinemaAdminIdPicker(
    context: android.content.Context,
    uri: android.net.Uri,
    isEncodingId: MutableState<Boolean>,
    idProofB64: MutableState<String?>
) {
    // The flag is set first, so the UI shows encoding until the value arrives.
    isEncodingId.value = true
    val idB64 = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        encodeUriImageBase64(context, uri, 640)
    }
    idProofB64.value = idB64
    isEncodingId.value = false
}
