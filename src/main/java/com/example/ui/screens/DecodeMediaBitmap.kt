/*
 * Turns base64 text into a Compose ImageBitmap by first decoding the string to bytes, then
 * decoding those bytes as an image.
 */
package com.example.ui.screens

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

// Returns null when the input is missing or cannot be decoded into a bitmap.
internal fun decodeMediaBitmap(mediaB64: String?): ImageBitmap? {
    if (mediaB64 == null) return null

    return try {
        // Malformed base64 throws here, and the catch below turns that into null.
        val bytes = Base64.decode(mediaB64, Base64.NO_WRAP)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (_: Exception) {
        null
    }
}
