/*
 * Describes one device's push registration: user identity, FCM token, platform, app version,
 * subscribed topics, an enabled flag and update time.
 */
package com.example.data

import androidx.annotation.Keep

/**
 * Every field has a default, so the class also gets a no-argument constructor.
 */
@Keep
data class OzaraFcmDeviceRecord(
    val userId: String = "",
    val username: String = "",
    val displayName: String = "",
    val email: String = "",
    val fcmToken: String = "",
    val platform: String = "android",
    val appVersion: String = "",
    val topics: List<String> = emptyList(),
    val notificationsEnabled: Boolean = true,
    val updatedAtMs: Long = 0L,
)
