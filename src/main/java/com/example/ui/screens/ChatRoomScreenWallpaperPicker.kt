/*
 * Copies the picked image into internal storage off the main thread, then hands the stored file's
 * absolute path to both wallpaper callbacks and closes the dialog. If saving yields null, nothing
 * changes and the dialog stays open.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun applyPickedWallpaper(
    onChangeCustomWallpaper: (String) -> Unit,
    onSetPerChatWallpaper: (String) -> Unit,
    context: Context,
    uri: Uri,
    showWallpaperDialog: MutableState<Boolean>
) {
    val path = withContext(Dispatchers.IO) {
        WallpaperSavedPathTask(context, uri)()
    }
    if (path != null) {
        onChangeCustomWallpaper(path)
        onSetPerChatWallpaper(path)
        showWallpaperDialog.value = false
    }
}
