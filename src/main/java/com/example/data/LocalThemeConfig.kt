/*
 * Bundles every appearance and behaviour setting into one immutable value, so a no-argument
 * instance yields the full default configuration.
 */
package com.example.data

/**
 * Change single settings with copy(); both custom path fields are nullable and default to null.
 */
data class LocalThemeConfig(
    val darkMode: DarkModePreference = DarkModePreference.DARK,
    val accentColor: AccentColorOption = AccentColorOption.TEAL_GREEN,
    val iconStyle: IconStyleOption = IconStyleOption.WHATSAPP_GREEN,
    val language: AppLanguage = AppLanguage.EN,
    val chatWallpaper: ChatWallpaperOption = ChatWallpaperOption.STREET_ORANGE,
    val soundEnabled: Boolean = true,
    val autoUpdateEnabled: Boolean = true,
    val customWallpaperPath: String? = null,
    val customSplashVideoPath: String? = null,
    val fontStyle: FontStyleOption = FontStyleOption.ROBOTO,
    val lowDataMode: Boolean = false,
    val onlineStatusVisible: Boolean = true,
    val appLockEnabled: Boolean = false,
    val autoSaveMediaEnabled: Boolean = true
)
