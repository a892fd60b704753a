/*
 * Click callback that sends a saved link's URL to the wallpaper handler, with onBack wrapped so it
 * runs only on a true result.
 */
package com.example.ui.screens

import com.example.data.LocalSavedLink

internal class ApplyLinkAsWallpaperAction(
    private val onApplyLinkAsWallpaper: (String, (Boolean) -> Unit) -> Unit,
    private val item: LocalSavedLink,
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onApplyLinkAsWallpaper(item.url, WallpaperResultHandler(onBack))
    }
}
