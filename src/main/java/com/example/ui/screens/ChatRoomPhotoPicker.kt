/*
 * Reads a picked photo on the IO dispatcher through DeviceVaultManager. If the read fails, it
 * reports the failure; otherwise it stores the bytes under a generated name as the pending
 * preview.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun pickChatPhoto(
    onShowMessage: (String) -> Unit,
    context: Context,
    uri: Uri,
    pendingPhotoPreview: MutableState<Pair<String, ByteArray>?>
) {
    val imageBytes = withContext(Dispatchers.IO) {
        DeviceVaultManager.compressHighQualityPhotoBytes(context, uri)
    }
    if (imageBytes == null) {
        onShowMessage("Could not read selected photo")
    } else {
        // The name is built from the current millisecond, so picks made in different milliseconds
        // get different names.
        pendingPhotoPreview.value = "photo_" + System.currentTimeMillis() + ".jpg" to imageBytes
    }
}
