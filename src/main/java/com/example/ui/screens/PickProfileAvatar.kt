/*
 * Compresses the image at the picked URI through DeviceVaultManager on the IO dispatcher, then
 * writes the result into avatarB64 on the caller's dispatcher once withContext returns, replacing
 * any earlier value.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.storage.DeviceVaultManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pickProfileAvatar(
    context: Context,
    uri: Uri,
    avatarB64: MutableState<String?>
) {
    // Compress the picked image off the main thread
    val result = withContext(Dispatchers.IO) {
        DeviceVaultManager.compressPickedAvatarB64(context, uri)
    }
    avatarB64.value = result
}
