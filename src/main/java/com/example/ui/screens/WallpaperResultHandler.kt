/*
 * Completion callback for a wallpaper request that navigates back only on success and leaves the
 * screen as it is on failure.
 */
package com.example.ui.screens

internal class WallpaperResultHandler(
    private val onBack: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) onBack()
    }
}
