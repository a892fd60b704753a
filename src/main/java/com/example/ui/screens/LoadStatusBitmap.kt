/*
 * Meant for produceState: decodes off the main thread on Default, since the work is CPU-bound, and
 * then publishes the bitmap or null.
 */
package com.example.ui.screens

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import com.example.data.StatusUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<ImageBitmap?>.loadStatusBitmap(st: StatusUpdate) {
    value = withContext(Dispatchers.Default) {
        decodeStatusBitmap(st)
    }
}
