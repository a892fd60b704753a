/*
 * Holds a user's private contact details and app preferences, with string settings that default to
 * dark mode, English and preset colour and wallpaper names.
 */
package com.example.data

import androidx.annotation.Keep

@Keep
data class UserPrivate(
    val id: String = "",
    val userId: String = "",
    val email: String? = null,
    val phoneNumber: String? = null,
    val phoneVerified: Boolean = false,
    val darkMode: String = "DARK",
    val accentColor: String = "TEAL_GREEN",
    val iconStyle: String = "WHATSAPP_GREEN",
    val languageCode: String = "EN",
    val chatWallpaper: String = "STREET_ORANGE",
    val soundEnabled: Boolean = true,
    val autoUpdateEnabled: Boolean = true,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null
)
