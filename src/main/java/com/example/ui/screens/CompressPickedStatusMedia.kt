/*
 * Forwards a picked media Uri to DeviceVaultManager's status-media compression and returns its
 * nullable string.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.storage.DeviceVaultManager

internal fun compressPickedStatusMedia(context: Context, uri: Uri): String? =
    DeviceVaultManager.compressPickedStatusMediaB64(context, uri)
