/*
 * Compresses a picked banner image to a Base64 string on the IO dispatcher, passing through the
 * vault manager's result, null included.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri

import com.example.storage.DeviceVaultManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun compressPickedBanner(context: Context, uri: Uri): String? =
    withContext(Dispatchers.IO) { DeviceVaultManager.compressPickedBannerB64(context, uri) }
