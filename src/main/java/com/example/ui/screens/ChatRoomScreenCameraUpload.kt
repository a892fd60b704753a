/*
 * Encodes a camera bitmap as JPEG at quality 90 on the IO dispatcher and stores it in
 * pendingPhotoPreview, without uploading it.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

internal suspend fun cameraPhotoUpload(
    bmp: Bitmap,
    pendingPhotoPreview: MutableState<Pair<String, ByteArray>?>
) {
    val bytes = withContext(Dispatchers.IO) {
        val out = ByteArrayOutputStream(); bmp.compress(Bitmap.CompressFormat.JPEG, 90, out); out.toByteArray()
    }
    // The name is built from the current epoch milliseconds.
    pendingPhotoPreview.value = "camera_${System.currentTimeMillis()}.jpg" to bytes
}
