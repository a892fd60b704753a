/*
 * Edit transform that saves or removes the custom splash video path.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

class CustomSplashVideoPathEdit(
    private val path: String?,
    private val appPreferences: AppPreferences,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A null or blank path deletes the key; ThemeConfigMapCollector also ignores a stored path
        // whose file no longer exists.
        if (path.isNullOrBlank()) preferences.remove(appPreferences.keyCustomSplashVideoPath) else preferences[appPreferences.keyCustomSplashVideoPath] = path
    }
}
