/*
 * Applies one complete set of theme, sound and update settings inside a coroutine block,
 * optionally wiping any custom wallpaper first. Every value is fixed at construction, so the block
 * writes exactly what was chosen when it was built. The scope receiver is not used.
 */
package com.example.ui

import com.example.data.AccentColorOption
import com.example.data.AppLanguage
import com.example.data.ChatWallpaperOption
import com.example.data.DarkModePreference
import com.example.data.IconStyleOption
import com.example.storage.DeviceVaultManager

internal class ThemeAndIconUpdate(
    private val clearCustomWallpaper: Boolean,
    private val viewModel: MobiChatViewModel,
    private val darkMode: DarkModePreference,
    private val accentColor: AccentColorOption,
    private val iconStyle: IconStyleOption,
    private val language: AppLanguage,
    private val chatWallpaper: ChatWallpaperOption,
    private val soundEnabled: Boolean,
    private val autoUpdateEnabled: Boolean
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    // Saves the theme locally first, then pushes the same settings to the repository.
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Cleanup runs only when requested and before the new theme is stored, clearing both the
        // saved path and the stored files.
        if (clearCustomWallpaper) {
            viewModel.appPreferences.setCustomWallpaperPath(null)
            DeviceVaultManager.clearSavedWallpapers(viewModel.appContext)
        }
        viewModel.appPreferences.setThemeConfig(
            darkMode = darkMode,
            accentColor = accentColor,
            iconStyle = iconStyle,
            language = language,
            chatWallpaper = chatWallpaper,
            chatSoundEnabled = soundEnabled,
            autoUpdateEnabled = autoUpdateEnabled
        )
        // Runs only after the local write returns; if it throws, the local write is not rolled
        // back.
        viewModel.repository.updatePreferences(
            darkMode = darkMode,
            accentColor = accentColor,
            iconStyle = iconStyle,
            language = language,
            chatWallpaper = chatWallpaper,
            chatSoundEnabled = soundEnabled,
            autoUpdateEnabled = autoUpdateEnabled
        )
    }
}
