/*
 * Decodes base64 media off the main thread on Dispatchers.Default and publishes the bitmap, or
 * null, as produced Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.loadMediaBitmap(mediaB64: String?) {
    value = withContext(Dispatchers.Default) {
        decodeMediaBitmap(mediaB64)
    }
}
