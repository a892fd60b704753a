/*
 * Copies a picked wallpaper into app storage through DeviceVaultManager and returns whatever that
 * call returns.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import com.example.storage.DeviceVaultManager

internal class WallpaperSavedPathTask(
    private val context: Context,
    private val uri: Uri,
) {
    suspend operator fun invoke() = DeviceVaultManager.savePickedWallpaperToAppStorage(context, uri)
}
