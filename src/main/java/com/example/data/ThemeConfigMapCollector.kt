/*
 * Turns each preferences snapshot into a LocalThemeConfig and passes it to the downstream
 * collector. Enum settings are stored by constant name and matched back with values().find, so a
 * missing or unknown name falls back to a fixed default instead of throwing. Blank paths become
 * null.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

class ThemeConfigMapCollector<T>(
    private val downstream: FlowCollector<LocalThemeConfig>,
    private val appPreferences: AppPreferences,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast assumes the upstream flow emits Preferences; any other T throws
        // ClassCastException.
        val prefs = value as Preferences
        // A missing key falls back to these names: with no stored accent, "TEAL_GREEN" maps to
        // AccentColorOption.TEAL_GREEN below.
        val accentStr = prefs[appPreferences.keyAccentColor] ?: "TEAL_GREEN"
        val iconStr = prefs[appPreferences.keyIconStyle] ?: "WHATSAPP_GREEN"
        val langStr = prefs[appPreferences.keyLanguage] ?: "EN"
        val wallStr = prefs[appPreferences.keyChatWallpaper] ?: "STREET_ORANGE"
        val fontStr = prefs[appPreferences.keyFontStyle] ?: "ROBOTO"
        // Only keep a splash video path whose file still exists
        val splashVideo = prefs[appPreferences.keyCustomSplashVideoPath]?.takeIf { it.isNotBlank() && File(it).exists() }
        // Sound, auto-update, online status and auto-save default to on; low-data mode and app
        // lock default to off.
        val config = LocalThemeConfig(
            // Dark mode is always enforced
            darkMode = DarkModePreference.DARK,
            accentColor = AccentColorOption.values().find { it.name == accentStr } ?: AccentColorOption.TEAL_GREEN,
            iconStyle = IconStyleOption.values().find { it.name == iconStr } ?: IconStyleOption.WHATSAPP_GREEN,
            language = AppLanguage.values().find { it.name == langStr } ?: AppLanguage.EN,
            chatWallpaper = ChatWallpaperOption.values().find { it.name == wallStr } ?: ChatWallpaperOption.STREET_ORANGE,
            soundEnabled = prefs[appPreferences.keySoundEnabled] ?: true,
            autoUpdateEnabled = prefs[appPreferences.keyAutoUpdate] ?: true,
            customWallpaperPath = prefs[appPreferences.keyCustomWallpaperPath]?.takeIf { it.isNotBlank() },
            customSplashVideoPath = splashVideo,
            fontStyle = FontStyleOption.values().find { it.name == fontStr } ?: FontStyleOption.ROBOTO,
            lowDataMode = prefs[appPreferences.keyLowDataMode] ?: false,
            onlineStatusVisible = prefs[appPreferences.keyOnlineStatusVisible] ?: true,
            appLockEnabled = prefs[appPreferences.keyAppLockEnabled] ?: false,
            autoSaveMediaEnabled = prefs[appPreferences.keyAutoSaveMediaEnabled] ?: true
        )
        // Emission suspends until downstream has handled this config.
        downstream.emit(config)
    }
}
