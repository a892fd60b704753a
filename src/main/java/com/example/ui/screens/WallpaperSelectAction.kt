/*
 * A no-argument click action that passes its fixed wallpaper option to onSelect.
 */
package com.example.ui.screens

import com.example.data.ChatWallpaperOption

class WallpaperSelectAction(
    private val onSelect: (ChatWallpaperOption) -> Unit,
    private val wp: ChatWallpaperOption
) : () -> Unit {
    override fun invoke() {
        onSelect(wp)
    }
}
