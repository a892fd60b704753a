/*
 * Edit transform that writes the custom wallpaper path under the key that appPreferences supplies.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

class WallpaperPathEdit(
    private val path: String?,
    private val appPreferences: AppPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null or blank path deletes the key instead of storing it.
        if (path.isNullOrBlank()) preferences.remove(appPreferences.keyCustomWallpaperPath) else preferences[appPreferences.keyCustomWallpaperPath] = path
    }
}
