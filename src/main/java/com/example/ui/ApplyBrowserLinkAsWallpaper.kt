/*
 * Normalizes a link, tries to store its image locally as the chat wallpaper, and falls back to the
 * link itself, reporting the outcome through the feedback message and the callback.
 */
package com.example.ui

import com.example.data.LocalLinkBrowserStore
import com.example.data.LocalLinkCategory

internal suspend fun applyBrowserLinkAsWallpaper(rawUrl: String, model: MobiChatViewModel, onDone: (Boolean) -> Unit) {
    val clean = LocalLinkBrowserStore.normalizeUrl(rawUrl)
    // A blank normalized link is the only case that reports false, and nothing is saved.
    if (clean.isBlank()) {
        model._feedbackMessage.value = "Enter a valid image link"
        onDone(false)
        return
    }

    // Download the image to the wallpaper local storage instead of using URL
    val downloadResult = LocalLinkBrowserStore.downloadImageToLocalWallpaper(model.appContext, clean)

    downloadResult.onSuccess { localPath ->
        model.setCustomChatWallpaper(localPath)
        LocalLinkBrowserStore.saveLink(model.appContext, clean, "Chat Wallpaper", LocalLinkCategory.WALLPAPER)
        model._feedbackMessage.value = "Picture wallpaper applied!"
        onDone(true)
    }

    // Fallback: Use URL directly if download fails
    downloadResult.onFailure {
        model.setCustomChatWallpaper(clean)
        LocalLinkBrowserStore.saveLink(model.appContext, clean, "Chat Wallpaper", LocalLinkCategory.WALLPAPER)
        model._feedbackMessage.value = "Picture link applied as chat wallpaper"
        onDone(true)
    }
}
