package com.example.data

import androidx.annotation.Keep

/**
 * A published build of the app.
 *
 * [versionName] is a human-readable name, [versionCode] the numeric version.
 */
@Keep
data class AppRelease(
    val id: String = "",
    val versionName: String = "1.0",
    val versionCode: Long = 1,
    val releaseNotes: String = "",
    val downloadUrl: String = "",
    val sha256Checksum: String = "",
    val forceUpdate: Boolean = false,
    val active: Boolean = true,
    val createdAt: Timestamp? = null,
    val updatedAt: Timestamp? = null,
)
