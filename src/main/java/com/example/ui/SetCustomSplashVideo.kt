/*
 * Stores a non-blank path as the startup video, or restores the default, and reports which
 * happened.
 */
package com.example.ui

import com.example.storage.DeviceVaultManager

suspend fun MobiChatViewModel.setCustomSplashVideo(path: String?) {
    if (path != null && path.isNotBlank()) {
        appPreferences.setCustomSplashVideoPath(path)
        _feedbackMessage.value = "Custom startup intro video saved!"
    } else {
        // Null or blank input also deletes the saved splash video files.
        DeviceVaultManager.clearSavedSplashVideos(appContext)
        appPreferences.setCustomSplashVideoPath(null)
        _feedbackMessage.value = "Restored default 6s startup video"
    }
}
