/*
 * Turns a picked image Uri into a compressed Base64 banner, then hands it to onUpdateGroupBanner
 * or reports failure.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.storage.DeviceVaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateGroupBanner(
    onUpdateGroupBanner: (String) -> Unit,
    onShowMessage: (String) -> Unit,
    context: Context,
    uri: Uri
) {
    // Runs on the IO dispatcher because reading and compressing the picked image is blocking work.
    val b64 = withContext(Dispatchers.IO) {
        DeviceVaultManager.compressPickedBannerB64(context, uri)
    }
    // A null result means compression failed, so no banner update is sent.
    if (b64 != null) {
        onUpdateGroupBanner(b64)
    } else {
        onShowMessage("Could not process group banner")
    }
}
