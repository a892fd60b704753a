/*
 * Stores a non-blank path as the chat wallpaper, or restores the preset, and reports which
 * happened.
 */
package com.example.ui

import com.example.storage.DeviceVaultManager

suspend fun MobiChatViewModel.setCustomChatWallpaper(path: String?) {
    if (path != null && path.isNotBlank()) {
        appPreferences.setCustomWallpaperPath(path)
        _feedbackMessage.value = "Gallery chat wallpaper applied!"
    } else {
        // Null or blank input also deletes the saved wallpaper files.
        DeviceVaultManager.clearSavedWallpapers(appContext)
        appPreferences.setCustomWallpaperPath(null)
        _feedbackMessage.value = "Restored preset chat wallpaper"
    }
}
