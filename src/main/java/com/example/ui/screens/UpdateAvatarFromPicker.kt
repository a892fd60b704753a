/*
 * Compresses a picked avatar image to a Base64 string on the IO dispatcher, and calls the callback
 * only when that result is non-null.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.storage.DeviceVaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun updateAvatarFromPicker(
    context: Context,
    uri: Uri,
    onUpdateAvatar: (String) -> Unit
) {
    val base64 = withContext(Dispatchers.IO) { DeviceVaultManager.compressPickedAvatarB64(context, uri) }
    if (base64 != null) {
        onUpdateAvatar(base64)
    }
}
