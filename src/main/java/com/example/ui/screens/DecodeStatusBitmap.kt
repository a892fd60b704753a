/*
 * Decodes a status's Base64 media into a bitmap and returns null for missing data, bad Base64 or
 * bytes that are not an image.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.data.StatusUpdate

internal fun decodeStatusBitmap(st: StatusUpdate): ImageBitmap? {
    return st.mediaData?.let { data ->
        try {
            val bytes = Base64.decode(data, Base64.NO_WRAP)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } catch (_: Exception) {
            null
        }
    }
}
