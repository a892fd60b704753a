/*
 * Hands the URI to the vault's picked-video reader and returns its result unchanged, null
 * included.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.storage.DeviceVaultManager

internal fun readPickedVideo(
    context: Context,
    uri: Uri
): DeviceVaultManager.PickedVideoStatus? = DeviceVaultManager.readPickedVideoStatus(context, uri)
